/*
 * Callbacks that CallSlider fires when its thumb finishes animating to the left or right end.
 */
package com.veldevo.welvorix.android.ui.view;

/*
 * Listeners for CallSlider.
 */
public interface CallSliderListener {
  public void onLeftSnapped();
  public void onRightSnapped();
}
