/*
 * Draws a white filled balloon shape whose outline is rebuilt from the view width whenever the
 * view's size changes.
 */
package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.veldevo.welvorix.android.R;

/*
 * Balloon caption View.
 */
public class RecvBalloonView extends View {
  public Path path = new Path();
  public Paint paint = new Paint();

  /* ------------------------------ //
   * Constructors
  // ------------------------------ */
  public RecvBalloonView(Context context) {
    super(context);
  }

  public RecvBalloonView(Context context, AttributeSet attributes) {
    super(context, attributes);
  }

  public RecvBalloonView(Context context, AttributeSet attributes,
      int defaultStyle) {
    super(context, attributes, defaultStyle);
  }

  /* ------------------------------ //
   * Draw
  // ------------------------------ */
  @Override
  public void onDraw(Canvas canvas) {
    // Before the first size change the path is empty, so nothing is drawn.
    super.onDraw(canvas);
    canvas.drawPath(path, paint);
  }

  /* ------------------------------ //
   * On measured
  // ------------------------------ */
  @Override
  public void onSizeChanged(int w,int h, int oldw, int oldh) {
    // All points scale with the width alone. For w = 100 the outline starts at (70, 0), runs to
    // (0, 0), curves through control point (25, 0) to (25, 25), drops to (25, 50), crosses to (70,
    // 50) and rises back to (70, 0).
    float mirror = w * 0.7f;
    path.reset();
    path.moveTo(mirror, 0);
    path.lineTo(0, 0);
    float corner = w * 0.25f;
    path.quadTo(corner, 0, corner, corner);
    float bottom = w * 0.5f;
    path.lineTo(corner, bottom);
    path.lineTo(mirror, bottom);
    path.lineTo(mirror, 0);
    path.close();

    // Update paint color.
    paint.setColor(ContextCompat.getColor(
        getContext().getApplicationContext(),
        R.color.white));
    paint.setAntiAlias(true);
  }
}
