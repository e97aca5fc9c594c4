/*
 * Clickable text span that reports its index to a SpanClickListener on click. Once normalColor is
 * set, it draws itself in colors chosen by its pressed flag, which LinkTouchMethod toggles during
 * a touch.
 */
package app.ui.common;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableLinkSpan extends ClickableSpan {
	public SpanClickListener listener = null;
	public int index;

	// -1 means "not set"
	public int normalBackground = 0xFFFFFFFF;
	public int pressedBackground = 0xFFFFFFFF;
	public int normalColor = 0xFFFFFFFF;
	public int pressedColor = 0xFFFFFFFF;
	public boolean pressed;

	public ClickableLinkSpan(int index, SpanClickListener listener) {
		this.index = index;
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			this.listener.onSpanClicked(index);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		// With normalColor left at 0xFFFFFFFF, the default link look from super is kept unchanged.
		if (normalColor == 0xFFFFFFFF) {
			return;
		}
		ds.setColor(pressed ? pressedColor : normalColor);
		ds.bgColor = pressed ? pressedBackground : (normalBackground == 0xFFFFFFFF ? 0xFFeeeeee : normalBackground);
		ds.setUnderlineText(true);
	}
}
