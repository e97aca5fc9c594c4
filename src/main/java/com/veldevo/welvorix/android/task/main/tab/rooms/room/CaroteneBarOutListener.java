/*
 * Reacts to the hide animation of the carotene bar. It marks the bar hidden as soon as the slide
 * starts. When the slide ends, it makes the view invisible and forgets the animator. It then
 * either chains into a slide-in for the requested next state or resumes the activity's other
 * animator.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.Animator;
import android.view.View;

import app.storage.Log;
import app.room.handlers.CaroteneBarInRunnable;

public class CaroteneBarOutListener implements Animator.AnimatorListener {
    public final CaroteneBarOutTask task;

    public CaroteneBarOutListener(CaroteneBarOutTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (Log.isEnabled()) {
            Log.warn("RoomActivity", "caroteneBarOut onAnimationStart");
        }
        // Set at start rather than at end, so a CaroteneBarOutTask run mid-slide sees HIDE and
        // does not start a second hide.
        this.task.activity.barState = RoomActivity.CaroteneBarState.HIDE;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (Log.isEnabled()) {
            Log.warn("RoomActivity", "caroteneBarOut onAnimationEnd");
        }
        // INVISIBLE, so the view keeps its layout space and its height stays usable for the next
        // slide.
        this.task.activity.carotenBarView.setVisibility(View.INVISIBLE);
        // Cleared so the next out task starts its slide from 0 instead of reading a finished
        // animator.
        this.task.activity.hideAnimator = null;
        // A non-null next state means the bar should come back in; the return skips restarting the
        // activity animator.
        if (this.task.state != null) {
            if (Log.isEnabled()) {
                Log.warn("RoomActivity", "caroteneBarIn inAnimation");
            }
            this.task.activity.runOnUiThread(new CaroteneBarInRunnable(this.task.activity, this.task.state));
            return;
        }
        if (this.task.activity.animator != null && !this.task.activity.animator.isStarted()) {
            this.task.activity.animator.start();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (Log.isEnabled()) {
            Log.warn("RoomActivity", "caroteneBarOut onAnimationCancel");
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        if (Log.isEnabled()) {
            Log.warn("RoomActivity", "caroteneBarOut onAnimationRepeat");
        }
    }
}
