/*
 * Slides the carotene bar down out of view by animating its translationY to its own height over
 * 128 ms, creating the bar first if needed; CaroteneBarOutListener then finishes the hide and may
 * chain a slide-in.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.ObjectAnimator;

public class CaroteneBarOutTask implements Runnable {
    public final RoomActivity.CaroteneBarState state;
    public final RoomActivity activity;

    public CaroteneBarOutTask(RoomActivity activity, RoomActivity.CaroteneBarState nextState) {
        this.activity = activity;
        this.state = nextState;
    }

    @Override
    public void run() {
        if (this.activity.carotenBarView == null) {
            this.activity.initCaroteneBar();
        }
        // Skipped when the bar is already hidden, so repeated requests do not restart the slide.
        if (this.activity.barState != RoomActivity.CaroteneBarState.HIDE) {
            float valueOut = 0.0f;
            // If a hide is still running, the new slide starts from its current offset rather than
            // jumping back to 0.
            if (!(this.activity.hideAnimator == null || !this.activity.hideAnimator.isStarted())) {
                valueOut = ((Float) this.activity.hideAnimator.getAnimatedValue()).floatValue();
                this.activity.hideAnimator.cancel();
            }
            this.activity.hideAnimator = ObjectAnimator.ofFloat(this.activity.carotenBarView, "translationY", new float[]{valueOut, (float) this.activity.carotenBarView.getHeight()});
            this.activity.hideAnimator.setDuration(128);
            this.activity.hideAnimator.addListener(new CaroteneBarOutListener(this));
            this.activity.hideAnimator.start();
        }
    }
}
