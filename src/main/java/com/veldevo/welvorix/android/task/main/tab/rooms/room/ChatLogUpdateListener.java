/*
 * Carries the values ChatLogAnimateTask measured once at start. On every animator update it posts
 * a ChatLogFrameTask to the UI thread, so frames reuse these values instead of measuring again.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

public class ChatLogUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Cast container progress at start; frames resize the video layout only after the animated
     * value passes it.
     */
    public final float fraction;
    public final FrameLayout layout;
    /**
     * App bar height in pixels, the distance the bar and the content move.
     */
    public final int measuredHeight;
    public final int minTextHeight;
    public final float startProgress;
    public final float targetProgress;

    public final ChatLogAnimateTask task;

    public ChatLogUpdateListener(ChatLogAnimateTask task, int measuredHeight, FrameLayout layout, int minTextHeight, float startProgress, float targetProgress, float fraction) {
        this.task = task;
        this.measuredHeight = measuredHeight;
        this.layout = layout;
        this.minTextHeight = minTextHeight;
        this.startProgress = startProgress;
        this.targetProgress = targetProgress;
        this.fraction = fraction;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        task.activity.runOnUiThread(new ChatLogFrameTask(this, animation));
    }
}
