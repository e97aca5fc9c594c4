/*
 * Forwards each frame of the cast height animation to the UI thread as a CastViewFrameTask, which
 * reads the animator's current value when it runs.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.ValueAnimator;

public class CastViewUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final CastViewAnimateTask task;

    public CastViewUpdateListener(CastViewAnimateTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        task.activity.runOnUiThread(new CastViewFrameTask(this, animation));
    }
}
