/*
 * Sets the headline text, and if animationState is HIDE builds a 500 ms translationY slide from
 * the headline's height, or from a running animator's value, up to 0. The slide is stored in the
 * activity's shared animator field. The listener shows the view and sets animationState to SHOW on
 * start, and clears the field on end. The slide starts at once only when carotenBarView exists and
 * is not visible. Otherwise it waits in the field, and CaroteneBarOutRunnable starts it after the
 * bar is hidden.
 */
package app.room.handlers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class HeadlineShowRunnable implements Runnable {

    private static final String TAG = "RoomActivity";

    public final RoomActivity activity;
    public final String text;

    public HeadlineShowRunnable(final RoomActivity activity, final String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        // The text is updated even when the headline is already shown; in that case no animation
        // is built.
        activity.headlineView.setText(text);

        if (activity.animationState == RoomActivity.AnimationState.HIDE) {
            float start = activity.headlineView.getHeight();
            // Continuing from a running animator's value avoids a jump: if it sits at 20 px, the
            // new slide runs from 20 to 0.
            if (activity.animator != null && activity.animator.isStarted()) {
                start = (float) activity.animator.getAnimatedValue();
                activity.animator.cancel();
            }
            activity.animator = ObjectAnimator.ofFloat(activity.headlineView, "translationY", start, 0.0f);
            activity.animator.setDuration(500);
            activity.animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "headlineIn onAnimationStart");
                    }
                    activity.headlineView.setVisibility(View.VISIBLE);
                    activity.animationState = RoomActivity.AnimationState.SHOW;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "headlineIn onAnimationEnd");
                    }
                    activity.animator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "headlineIn onAnimationCancel");
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "headlineIn onAnimationRepeat");
                    }
                }
            });
            // A missing or visible bar holds the slide back, so the headline does not slide in
            // while the bar is showing.
            if (activity.carotenBarView == null || activity.carotenBarView.getVisibility() == View.VISIBLE) {
                // noop
            } else {
                activity.animator.start();
            }
        }
    }
}
