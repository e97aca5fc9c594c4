/*
 * Movement method that follows the ClickableLinkSpan under the finger through one gesture. On down
 * it marks the span pressed and selects its text. On move it releases the span once the finger
 * leaves it. On up or any other action it releases the span and passes the event to
 * LinkMovementMethod, so an up over the link triggers its onClick. ClickableLinkSpan reads the
 * pressed flag set here when it redraws, and every event is reported as consumed.
 */
package app.ui.common;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.veldevo.welvorix.android.ui.view.TextViewFixTouchConsume;

public class LinkTouchMethod extends LinkMovementMethod {
    /**
     * Span pressed by the gesture in progress, or null when the down missed a link or the finger
     * moved off it.
     */
    public ClickableLinkSpan activeSpan;

    public final void setViewLinkHit(TextView view, boolean clicked) {
        if (view instanceof TextViewFixTouchConsume) {
            ((TextViewFixTouchConsume) view).setLinkHit(clicked);
        }
    }

    @Override
    public boolean onTouchEvent(TextView view, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Checking links.
            activeSpan = findSpanAt(view, buffer, event);
            if (activeSpan != null) {
                setViewLinkHit(view, true);
                activeSpan.pressed = true;
                Selection.setSelection(buffer, buffer.getSpanStart(activeSpan), buffer.getSpanEnd(activeSpan));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Checking is the link is still pressed.
            ClickableLinkSpan currentLink = findSpanAt(view, buffer, event);
            if (activeSpan != null && currentLink != activeSpan) {
                // Unpressed if we moved away.
                setViewLinkHit(view, true);
                activeSpan.pressed = false;
                activeSpan = null;
                Selection.removeSelection(buffer);
            }
        } else {
            // Undo everything.
            if (activeSpan != null) {
                setViewLinkHit(view, true);
                activeSpan.pressed = false;
                // Reached only while a span is still active, so the parent sees the event only if
                // the finger stayed on the link.
                super.onTouchEvent(view, buffer, event);
            }
            activeSpan = null;
            Selection.removeSelection(buffer);
        }
        return true;
    }

    public final ClickableLinkSpan findSpanAt(TextView textView, Spannable spannable, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Converts view coordinates to layout coordinates by removing padding and adding scroll;
        // e.g. touch x 50 with left padding 10 and scroll 0 gives 40.
        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();
        x += textView.getScrollX();
        y += textView.getScrollY();
        Layout layout = textView.getLayout();
        int lineIndex = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(lineIndex, x);
        ClickableLinkSpan[] links = spannable.getSpans(off, off, ClickableLinkSpan.class);
        if (links.length > 0) {
            // When spans overlap at this offset, the first one returned by getSpans wins.
            return links[0];
        } else {
            return null;
        }

    }
}
