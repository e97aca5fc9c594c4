package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;


import com.veldevo.welvorix.android.R;
import androidx.core.content.ContextCompat;

/**
 * Draws a cream speech-balloon shape whose geometry scales with the view width only.
 */
public class SendBalloonView extends View {
    public Path path = new Path();
    public Paint paint = new Paint();

    public SendBalloonView(Context context) {
        super(context);
    }

    public SendBalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SendBalloonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        // Every coordinate is a fraction of w, height included, so with w = 100 the shape spans x
        // 30 to 100 and y 0 to 50. The path is reset first, so repeated size changes replace the
        // old contour.
        path.reset();
        path.moveTo(w*0.30f, 0);
        path.lineTo(w, 0);
        // Curves from the top-right corner in to the point (0.75w, 0.25w), with the control point
        // at (0.75w, 0).
        path.quadTo(w*0.75f, 0, w*0.75f, w*0.25f);
        path.lineTo(w*0.75f, w*0.5f);
        path.lineTo(w*0.30f, w*0.5f);
        path.lineTo(w*0.30f, 0);
        path.close();

        paint.setColor(ContextCompat.getColor(getContext().getApplicationContext(), R.color.cream));
        paint.setAntiAlias(true);
    }
}
