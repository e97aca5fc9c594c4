/*
 * Fills, in the app's white color, a path rebuilt from the view's width on each size change;
 * onDraw draws it as it stands.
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

public class RecvRectView extends View {
    public Path path = new Path();
    public Paint paint = new Paint();

    public RecvRectView(Context context) {
        super(context);
    }

    public RecvRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecvRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        // Coordinates are fractions of w only, with height ignored: for w = 100 the contour starts
        // at (70, 0) and the rectangle gets corners (25, 0) and (25, 25). Nothing resets the path,
        // so each size change adds to the contours already there.
        path.moveTo(w*0.70f, 0);
        path.addRect(w*0.25f, 0, w*0.25f,w*0.25f, Path.Direction.CW);
        path.close();

        paint.setColor(ContextCompat.getColor(getContext().getApplicationContext(), R.color.white));
        paint.setAntiAlias(true);
    }
}
