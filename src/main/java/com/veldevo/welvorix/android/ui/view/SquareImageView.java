/*
 * Makes an image view square by measuring with its width spec on both axes.
 */
package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is dropped, so an exact 200 px width spec lays the view out at 200 by
        // 200.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
