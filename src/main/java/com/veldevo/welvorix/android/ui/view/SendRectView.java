/*
 * Fills, in the cream color, a path rebuilt from the view's width on each size change; onDraw
 * draws it unchanged.
 */
package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;


import com.veldevo.welvorix.android.R;
import androidx.core.content.ContextCompat;

public class SendRectView extends View {
    public Path path = new Path();
    public Paint paint = new Paint();

    public SendRectView(Context context) {
        super(context);
    }

    public SendRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SendRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        // All coordinates scale with w: for w = 100 the contour moves to (30, 0) and the rectangle
        // gets corners (75, 0) and (75, 25). Nothing resets or closes the path, so every size
        // change appends contours.
        path.moveTo(w*0.30f, 0);
        path.addRect(w*0.75f, 0, w*.75f,w*.25f, Path.Direction.CW);

        // The color is set only here, so until the first size change the paint keeps its default
        // color.
        paint.setColor(ContextCompat.getColor(getContext().getApplicationContext(), R.color.cream));
        paint.setAntiAlias(true);
    }
}
