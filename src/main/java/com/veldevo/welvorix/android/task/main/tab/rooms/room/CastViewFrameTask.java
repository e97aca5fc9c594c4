/*
 * Applies one frame of the cast height animation on the UI thread, turning the animated progress
 * into a pixel height for RoomActivity.updateVideoLayout.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.ValueAnimator;

public class CastViewFrameTask implements Runnable {
    public final ValueAnimator animator;

    public final CastViewUpdateListener listener;

    public CastViewFrameTask(CastViewUpdateListener castViewUpdateListener, ValueAnimator valueAnimator) {
        this.listener = castViewUpdateListener;
        this.animator = valueAnimator;
    }

    @Override
    public void run() {
        if (!this.listener.task.activity.isFinishing()) {
            // Height is minHeight plus the progress share of the range, e.g. min 200, max 600 and
            // progress 0.5 give 400; skipped once the activity is finishing.
            RoomActivity.updateVideoLayout(this.listener.task.activity, this.listener.task.maxHeight, ((int) (((float) (this.listener.task.maxHeight - this.listener.task.minHeight)) * ((Float) this.animator.getAnimatedValue()).floatValue())) + this.listener.task.minHeight, ((Float) this.animator.getAnimatedValue()).floatValue());
        }
    }
}
