/*
 * Shows six dots that appear one after another in an endless loop, each fading in and growing from
 * its centre; then all vanish together and the sequence restarts. initViews collects the dots from
 * the inflated layout and starts the chain at index 0. Each animation's end starts the next dot's,
 * so the loop needs no timer.
 */
package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import com.veldevo.welvorix.android.R;

/*
 * 6 radar dots.
 */
public class CallingDots extends LinearLayout {
  // Pushes dot here.
  public View[] dots = new View[6];

  /* ------------------------------ //
   * Constructor
  // ------------------------------ */
  public CallingDots(Context context) {
    super(context);
    initViews(context);
  }

  public CallingDots(Context context, AttributeSet attributes) {
    super(context, attributes);
    initViews(context);
  }

  public CallingDots(Context context, AttributeSet attributes, int defaultStyle) {
    super(context, attributes, defaultStyle);
    initViews(context);
  }

  public CallingDots(Context context, AttributeSet attributes, int defaultStyle, int defaultStyleResorce) {
    super(context, attributes, defaultStyle, defaultStyleResorce);
    initViews(context);
  }

  public final void initViews(Context context) {
    inflate(context, R.layout.calling_dots, this);

    // Add dots
    dots[0] = findViewById(R.id.dot0);
    dots[1] = findViewById(R.id.dot1);
    dots[2] = findViewById(R.id.dot2);
    dots[3] = findViewById(R.id.dot3);
    dots[4] = findViewById(R.id.dot4);
    dots[5] = findViewById(R.id.dot5);

    // Start animation.
    animateDot(0);
  }

  /* ------------------------------ //
   * Setters
  // ------------------------------ */
  public void setColor(int color) {
    // Stroke width is 4 dp rounded to pixels: at density 2.0, 4 * 2.0 + 0.5 = 8.5 truncates to 8.
    int width = (int)(4 *
        getResources().getDisplayMetrics().density + 0.5f);
    for (View dot : dots) {
      // Every dot background must be a GradientDrawable for the cast to succeed.
      GradientDrawable drawable = (GradientDrawable) dot.getBackground();
      drawable.setStroke(width, color);
    }
  }

  /* ------------------------------ //
   * For animation
  // ------------------------------ */
  public final void animateDot(final int index) {
    if (0 <= index || index < dots.length) {
      // Reset all to hide if at first.
      if (index == 0) {
        for (View dot : dots) {
          dot.setAlpha(0f);
        }
      }
      // Generate animation object.
      View dot = dots[index];
      AnimationSet animation = new AnimationSet(true);
      AlphaAnimation fade = new AlphaAnimation(0f, 1f);
      animation.addAnimation(fade);
      // The scale from 0 to 1 about the dot's own centre runs with the fade for 500 ms, so a full
      // cycle of six dots takes about three seconds.
      ScaleAnimation scale = new ScaleAnimation(0f, 1f, 0f, 1f,
          Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      animation.addAnimation(scale);
      animation.setDuration(500);

      // Add listener for next
      fade.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animator) {
          // Setting alpha to 1 when the dot starts animating keeps it shown after its animation
          // ends, until the next reset at index 0.
          dots[index].setAlpha(1f);
        }

        @Override
        public void onAnimationEnd(Animation animator) {
          int next = index + 1;
          // After the sixth dot the chain wraps to 0.
          if (next >= dots.length) {
            next = 0;
          }
          animateDot(next);
        }

        @Override
        public void onAnimationRepeat(Animation animator) {
        }
      });

      // Loop.
      dot.startAnimation(animation);
    }
  }
}
