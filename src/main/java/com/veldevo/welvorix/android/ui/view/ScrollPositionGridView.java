/*
 * A GridView whose two vertical scroll computations are public rather than protected, so code
 * outside the view can call them. Both return exactly what GridView computes, unchanged.
 */
package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that lets its owner read the scroll bar's extent and offset, e.g. to keep a cover
 * view next to the rows that are on screen.
 */
public class ScrollPositionGridView extends GridView {
    public ScrollPositionGridView(Context context) {
        super(context);
    }

    public ScrollPositionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollPositionGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }
}
