/*
 * Animates the cast container's height between minHeight and maxHeight by running a progress
 * ValueAnimator for 500 ms, and CastViewUpdateListener turns its updates into layout changes on
 * the UI thread. The animator is stored on the activity and guarded by heightLock. The chat log
 * animation shares both, so only one height animation is tracked at a time.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.Animator;
import android.animation.ValueAnimator;

import app.util.AppUtils;
import app.storage.Log;

public class CastViewAnimateTask implements Runnable {
    public final RoomActivity activity;
    public final boolean expanded;
    public final boolean force;
    public final int maxHeight;
    public final int minHeight;

    public CastViewAnimateTask(RoomActivity activity, boolean expanded, int minHeight, int maxHeight, boolean force) {
        this.activity = activity;
        this.expanded = expanded;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.force = force;
    }

    @Override
    public void run() {
        synchronized (this.activity.heightLock) {
            if (this.expanded) {
                // Expanding ends any running animation first, jumping it to its end value, so the
                // new one starts from a settled height.
                if (this.activity.heightAnimator != null) {
                    this.activity.heightAnimator.end();
                }
            } else if (this.activity.heightAnimator != null && this.activity.heightAnimator.isRunning()) {
                return;
            }
            float f;
            // Current height as progress, e.g. min 200, max 600 and height 500 give 0.75.
            float startProgress = ((float) (this.activity.castContainer.getLayoutParams().height - this.minHeight)) / ((float) (this.maxHeight - this.minHeight));
            // Snaps to the nearer end unless forced: 0.75 is nearer 1 so it opens, while 0.25 goes
            // to 0. Expanded always targets 1, and force without expanded always targets 0.
            if (this.expanded || (!this.force && Math.abs(startProgress) > Math.abs(startProgress - 1.0f))) {
                f = 1.0f;
            } else {
                f = 0.0f;
            }
            this.activity.heightAnimator = ValueAnimator.ofFloat(new float[]{startProgress, f});
            this.activity.heightAnimator.setDuration(500);
            this.activity.heightAnimator.addUpdateListener(new CastViewUpdateListener(this));
            float finalF = f;
            this.activity.heightAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.log("RoomActivity", AppUtils.newBuilderWith("castViewAnimate: onAnimationStart:").append(startProgress > finalF).toString());
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            this.activity.heightAnimator.start();
        }
    }
}
