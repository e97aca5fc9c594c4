/*
 * Lets the user drag a thumb along a horizontal track and, on release, animates it to the left,
 * centre or right stop, telling a listener when it settles at either end. The touch listener moves
 * the thumb by raw-X deltas within the track bounds, then picks a stop from the release position
 * and the call state. animateThumb keeps a single ValueAnimator and fires the snap callbacks when
 * it ends.
 */
package com.veldevo.welvorix.android.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.logic.CallLogic;

/*
 * Sliders for Decide/Call.
 */
public class CallSlider extends FrameLayout {
  /**
   * Holds the running snap animation, or null when none runs; animateThumb cancels it before
   * starting another, and both end and cancel clear it.
   */
  public ValueAnimator animator;

  public CallSliderListener listener;

  // Dynamic parameters
  public int thumbLeft;
  /**
   * Screen X of the previous touch event, so each move applies only the delta since then.
   */
  public int lastRawX;

  // Effect-related parameters
  public View text;
  public View thumb;

  // State which affect bounce-back animation.
  public CallLogic.CALL_STATE callState = CallLogic.CALL_STATE.NONE;

  /* ------------------------------ //
   * Constructor
  // ------------------------------ */
  public CallSlider(Context context) {
    super(context);
    initViews(context);
  }

  public CallSlider(Context context, AttributeSet attributes) {
    super(context, attributes);
    initViews(context);
  }

  public CallSlider(Context context, AttributeSet attributes, int defaultStyle) {
    super(context, attributes, defaultStyle);
    initViews(context);
  }

  public CallSlider(Context context, AttributeSet attributes, int defaultStyle, int defaultStyleResorce) {
    super(context, attributes, defaultStyle, defaultStyleResorce);
    initViews(context);
  }

  public final void initViews(Context context) {
    inflate(context, R.layout.call_slider, this);

    // Effect-related views
    text = findViewById(R.id.text);
    text.setVisibility(View.INVISIBLE);

    // Thumb drag-handler.
    thumb = findViewById(R.id.thumb);
    thumb.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        int rawX = (int)event.getRawX();
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN: {
            // Starting from the thumb's current layout position keeps the drag continuous after an
            // earlier snap.
            thumbLeft = thumb.getLeft();
            lastRawX = rawX;
            // Hide text
            text.setAlpha(0f);
            break;
          }

          case MotionEvent.ACTION_MOVE:
            // A positive move means the finger went left, so subtracting it from thumbLeft moves
            // the thumb with the finger.
            int move = lastRawX - rawX;
            int thumbSize = thumb.getWidth();
            // Example with a 300x60 track and a 50 px thumb: leftPadding is 5 and rightPadding is
            // 245, the same lefts animateThumb uses for LEFT and RIGHT. A step that would leave
            // this range is dropped rather than clamped.
            int leftPadding = (getHeight() - thumbSize) / 2;
            int rightPadding = getWidth() - getHeight() + leftPadding;
            // Update position
            if (thumbLeft - move >= leftPadding
                && thumbLeft - move <= rightPadding) {
              thumbLeft = thumbLeft - move;
              thumb.layout(thumbLeft,
                  thumb.getTop(),
                  thumbLeft + thumb.getWidth(),
                  thumb.getTop() + thumb.getHeight());
            }

            // Store last raw for next move summary.
            lastRawX = rawX;
            if (Log.isEnabled()) {
              AppUtils.logBuilderInt(
                  AppUtils.newBuilderWith("ACTION_MOVE: "),
                  thumbLeft,
                  "CallSlider");
            }
            break;

          case MotionEvent.ACTION_UP:
            // Show text again.
            text.setAlpha(1f);
            thumbLeft = thumb.getLeft();
            if (Log.isEnabled()) {
              AppUtils.logBuilderInt(
                  AppUtils.newBuilderWith("ACTION_UP: "),
                  thumbLeft,
                  "CallSlider");
            }

            int size = thumb.getWidth();
            // Bounce-back animation when the call/decide is active and ignore
            // center state.
            if (callState == CallLogic.CALL_STATE.HUNG_UP
                || callState == CallLogic.CALL_STATE.OUTGOING
                || callState == CallLogic.CALL_STATE.IN_CALL) {
              // With the 300 px track and 50 px thumb, range is 125: a release left of 125 snaps
              // left, and anything else snaps right.
              int range = getWidth() / 2 - size / 2;
              if (range > thumbLeft) {
                setThumbPosition(THUMB_POSITION.LEFT);
              } else {
                setThumbPosition(THUMB_POSITION.RIGHT);
              }

            } else {
              // Here the quarter points give 50 and 200: at or below 50 snaps left, at or above
              // 200 snaps right, and anything between returns to the centre.
              int left = getWidth() / 4 - size / 2;
              int right = getWidth() * 3 / 4  - size / 2;

              if (left >= thumbLeft) {
                setThumbPosition(THUMB_POSITION.LEFT);
              } else if (right <= thumbLeft) {
                setThumbPosition(THUMB_POSITION.RIGHT);
              } else {
                setThumbPosition(THUMB_POSITION.CENTER);
              }
            }
            break;
        }
        return true;
      }
    });
  }

  /* ------------------------------ //
   * Setters
  // ------------------------------ */
  public void setListener(CallSliderListener listener) {
    this.listener = listener;
  }

  // Thumb positions.
  public enum THUMB_POSITION {
    LEFT,
    CENTER,
    RIGHT,
  }

  public void setThumbPosition(THUMB_POSITION position) {
    // Moves made through this setter always report the snap to the listener.
    animateThumb(position, true);
  }

  public void setCallState(CallLogic.CALL_STATE state) {
    callState = state;
  }

  // Show color only on the background.
  public void setColor(int color) {
    FrameLayout root = (FrameLayout) findViewById(R.id.root);
    // The root background must be a GradientDrawable, or the cast fails.
    GradientDrawable background = (GradientDrawable) root.getBackground();
    background.setColor(color);
  }

  /* ------------------------------ //
   * Effect
  // ------------------------------ */
  public void animateThumb(final THUMB_POSITION position,
      final boolean informSnap) {
    int width = getWidth();
    int height = getHeight();
    // Each end is inset by half of the height minus the thumb width, matching the drag bounds; for
    // the example track CENTER gives 150 - 30 + 5 = 125.
    int thumbPaddingSize = height - thumb.getWidth();

    // Decide left
    int left = 0;
    switch (position) {
      case CENTER:
        left = width / 2 - height / 2 + thumbPaddingSize / 2;
        break;

      case LEFT:
        left = thumbPaddingSize / 2;
        break;

      case RIGHT:
        left = width - height + thumbPaddingSize / 2;
        break;
    }

    // Stop
    if (animator != null) {
      // Listeners are removed before cancelling so that the old animation's cancel callback cannot
      // null out the new animator assigned below.
      animator.removeAllListeners();
      animator.cancel();
      animator = null;
    }

    // Update position-by-position
    animator = ValueAnimator.ofInt(thumb.getLeft(), left);
    animator.setDuration(500);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(final ValueAnimator animation) {
        try {
          // Layout is posted to the view's handler; getHandler() returns null when the view is not
          // attached, and the resulting exception is caught and printed.
          getHandler().post(new Runnable() {
            @Override
            public void run() {
              thumb.layout(
                  (Integer)animation.getAnimatedValue(),
                  thumb.getTop(),
                  ((Integer)animation.getAnimatedValue()) + thumb.getWidth(),
                  thumb.getTop() + thumb.getHeight());
            }
          });
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    });
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // Only LEFT and RIGHT report a snap, and listener must be set before such a snap completes
        // with informSnap true; CENTER ends silently.
        switch (position) {
          case LEFT:
            if (informSnap) {
              listener.onLeftSnapped();
            }
            break;

          case RIGHT:
            if (informSnap) {
              listener.onRightSnapped();
            }
            // The text starts INVISIBLE, so it first shows after a snap to the right; touches only
            // change its alpha.
            text.setVisibility(View.VISIBLE);
            break;
        }
        CallSlider.this.animator = null;
      }

      @Override
      public void onAnimationCancel(Animator animator) {
        CallSlider.this.animator = null;
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });
    animator.start();
  }
}
