/*
 * Sizes a frame so that width divided by height matches a ratio read from layout attributes,
 * working out the free dimension from whichever one the parent fixes exactly.
 */
package com.veldevo.welvorix.android.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.veldevo.welvorix.android.R;

/*
 * FrameLayout with specified aspect(width/height) even with wrap_content.
 */
public class FixedAspectFrameLayout extends FrameLayout {
  public float aspectRatio; // Width/height

  public FixedAspectFrameLayout(Context context, AttributeSet attributes) {
    super(context, attributes);

    TypedArray array = context.obtainStyledAttributes(attributes,
        R.styleable.FixedAspectFrameLayout);
    // The first attribute of the styleable holds the ratio; when it is absent the layout stays
    // square at 1.0.
    aspectRatio = array.getFloat(0, 1.0f);
    array.recycle();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    // Example with ratio 1.5: an exact width of 301 gives 301 / 1.5 = 200.67, truncated to a
    // height of 200. When both dimensions are exact, or neither is, the specs pass through
    // untouched.
    if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) { // Width
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = (int) (width / aspectRatio);
      super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height,
          MeasureSpec.EXACTLY));

    } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) { // Height
      int height = MeasureSpec.getSize(heightMeasureSpec);
      int width = (int) (height * aspectRatio);
      super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          heightMeasureSpec);

    } else { // Not exactly. Use given measure.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
