/*
 * Slides the carotenBarView of a RoomActivity into view, or hands the target state to the
 * activity's animateCaroteneBar when the bar is not hidden. When the bar is hidden, it builds a
 * 128 ms translationY animator that runs from the bar's measured height, or from a running
 * hideAnimator's current value, down to 0. It stores that animator in the activity's shared
 * hideAnimator field, which the hide path also uses. The listener makes the bar visible and sets
 * barState to the target when the animation starts, and clears hideAnimator when it ends.
 */
package app.room.handlers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class CaroteneBarInRunnable implements Runnable {

    private static final String TAG = "RoomActivity";

    public final RoomActivity activity;
    public final RoomActivity.CaroteneBarState targetState;

    public CaroteneBarInRunnable(final RoomActivity activity, final RoomActivity.CaroteneBarState targetState) {
        this.activity = activity;
        this.targetState = targetState;
    }

    @Override
    public void run() {
        // The bar view is created on demand, so it must exist before it is measured and animated
        // below.
        if (activity.carotenBarView == null) {
            activity.initCaroteneBar();
        }
        activity.hideMenuView();
        activity.hideNoticeView();

        if (activity.barState == RoomActivity.CaroteneBarState.HIDE) {
            // Measuring with UNSPECIFIED gives the bar's natural height even while it is hidden
            // and not laid out, so the slide starts with the bar fully below its resting place.
            activity.carotenBarView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            float start = activity.carotenBarView.getMeasuredHeight();
            // Starting from a running animator's current offset avoids a jump: if that animator
            // sits at 40 px, the new slide runs from 40 to 0 instead of from the full height.
            if (activity.hideAnimator != null && activity.hideAnimator.isStarted()) {
                start = (float) activity.hideAnimator.getAnimatedValue();
                activity.hideAnimator.cancel();
            }
            activity.hideAnimator = ObjectAnimator.ofFloat(activity.carotenBarView, "translationY", start, 0.0f);
            activity.hideAnimator.setDuration(128);
            activity.hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "caroteneBarIn onAnimationStart");
                    }
                    activity.carotenBarView.setVisibility(View.VISIBLE);
                    activity.carotenBarView.requestLayout();
                    // barState changes only when the animator starts, so while the slide is held
                    // back it still reads HIDE.
                    activity.barState = targetState;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "caroteneBarIn onAnimationEnd");
                    }
                    activity.lastUpdateTime = System.currentTimeMillis();
                    activity.hideAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "caroteneBarIn onAnimationCancel");
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "caroteneBarIn onAnimationRepeat");
                    }
                }
            });

            // While the headline is on screen, RoomActivity.runHeadlineOut is called and the new
            // animator is left in hideAnimator without being started here.
            if (activity.headlineView.getVisibility() == View.VISIBLE) {
                RoomActivity.runHeadlineOut(activity);
            } else {
                activity.hideAnimator.start();
            }
        } else {
            activity.animateCaroteneBar(targetState);
        }
    }
}
