/*
 * Reports on each measure pass whether the soft keyboard appears to cover part of the window, by
 * comparing the height the parent offers with the screen height below the visible frame's top.
 */
package com.veldevo.welvorix.android.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/*
 * LinearLayout able to detect soft-keyboard.
 */
public class LinearLayoutDetectsSoftKeyboard extends LinearLayout {
  public Listener listener;

  public LinearLayoutDetectsSoftKeyboard(Context context, AttributeSet attributes) {
    super(context, attributes);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (listener != null) {
      int height = MeasureSpec.getSize(heightMeasureSpec);
      // The context must be an Activity, since the window and display are read from it.
      Activity activity = (Activity) getContext();
      Rect visibleRect = new Rect();
      activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(
          visibleRect);
      int top = visibleRect.top;
      // Example: a 1920 px display with a visible top of 72 and an offered height of 1848 gives
      // diff 0, so needHide is false; an offered height of 1000 gives 848, which exceeds 100.
      int diff = (activity.getWindowManager().getDefaultDisplay()
          .getHeight()) - top - height;

      listener.onKeyboardChanged(
          diff > 100,
          height);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /* ------------------------------ //
   * Interfaces
  // ------------------------------ */
  public interface Listener {
    public void onKeyboardChanged(boolean needHide, int height);
  }
}
