/*
 * Stand-in for AndroidSwipeLayout (com.daimajia.swipe, not served here): a row whose surface (the
 * last child) slides left under a finger to pull out the bottom view added for the right edge. Let
 * go past half the bottom view's width it stays open, otherwise it closes.
 */
package com.daimajia.swipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    /**
     * Only PullOut exists here. The library also has LayDown, where the bottom view stays in place
     * while the surface slides off it.
     */
    public enum ShowMode {
        /** The bottom view moves in from the edge together with the surface. */
        PullOut
    }

    /**
     * Only the right edge exists here. The library can also drag from Left, Top and Bottom.
     */
    public enum DragEdge {
        Right
    }

    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private View rightView;
    private boolean swipeEnabled = true;
    private boolean dragging;
    private float downX;
    private float downY;
    private float offset;
    private float startOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        applyOffset();
    }

    public void addDrag(DragEdge edge, View child) {
        if (edge == DragEdge.Right) {
            rightView = child;
            applyOffset();
        }
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) {
            offset = 0;
            applyOffset();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled || rightView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || rightView == null) {
            return super.onTouchEvent(event);
        }
        int width = rightView.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startOffset = offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                offset = Math.max(-width, Math.min(0, startOffset + event.getX() - downX));
                applyOffset();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the offset jumps straight to open or shut with no settling animation,
                // unlike the library, which slides the surface the rest of the way.
                offset = offset < -width / 2f ? -width : 0;
                dragging = false;
                applyOffset();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOffset();
    }

    private void applyOffset() {
        if (rightView == null || getChildCount() == 0) {
            return;
        }
        View surface = getChildAt(getChildCount() - 1);
        surface.setTranslationX(offset);
        if (showMode == ShowMode.PullOut) {
            rightView.setTranslationX(getWidth() - rightView.getLeft() + offset);
        }
    }
}
