/*
 * Hides the carotenBarView of a RoomActivity by sliding it down by its own height, but only when
 * barState is not HIDE. It shares the activity's hideAnimator field with the show path, so a
 * running show or hide is cancelled and continued from its current offset. The 1 ms duration makes
 * the move nearly instant. On start barState becomes HIDE. On end the bar is made INVISIBLE,
 * hideAnimator is cleared, and any built but unstarted headline animator is started.
 */
package app.room.handlers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class CaroteneBarOutRunnable implements Runnable {

    private static final String TAG = "RoomActivity";

    public final RoomActivity activity;

    public CaroteneBarOutRunnable(final RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.carotenBarView == null) {
            activity.initCaroteneBar();
        }

        if (activity.barState != RoomActivity.CaroteneBarState.HIDE) {
            // 0 is the resting offset of a shown bar; a running animator's current value replaces
            // it.
            float start = 0.0f;
            if (activity.hideAnimator != null && activity.hideAnimator.isStarted()) {
                start = (float) activity.hideAnimator.getAnimatedValue();
                activity.hideAnimator.cancel();
            }
            View view = activity.carotenBarView;
            activity.hideAnimator = ObjectAnimator.ofFloat(view, "translationY", start, view.getHeight());
            activity.hideAnimator.setDuration(1);
            activity.hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "caroteneBarOut onAnimationStart");
                    }
                    // barState flips as soon as the slide starts, so further calls during the
                    // slide fail the guard above and do nothing.
                    activity.barState = RoomActivity.CaroteneBarState.HIDE;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "caroteneBarOut onAnimationEnd");
                    }
                    activity.carotenBarView.setVisibility(View.INVISIBLE);
                    activity.hideAnimator = null;

                    // HeadlineShowRunnable leaves its animator unstarted while the bar is visible,
                    // so that waiting slide is started here once the bar is gone.
                    if (activity.animator != null && !activity.animator.isStarted()) {
                        activity.animator.start();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "caroteneBarOut onAnimationCancel");
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn(TAG, "caroteneBarOut onAnimationRepeat");
                    }
                }
            });
            activity.hideAnimator.start();
        }
    }
}
