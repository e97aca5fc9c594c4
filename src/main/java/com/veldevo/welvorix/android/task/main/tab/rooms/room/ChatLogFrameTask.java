/*
 * Applies one frame of the chat log animation on the UI thread, using the values
 * ChatLogUpdateListener captured at start. Progress 0 hides the app bar above the screen, and 1
 * shows it with the content pushed below it. The chat list padding and the refresh indicator
 * follow the same value, and so, optionally, do the bottom bar and the video layout.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

public class ChatLogFrameTask implements Runnable {
    public final ValueAnimator animator;
    public final ChatLogUpdateListener listener;

    public ChatLogFrameTask(ChatLogUpdateListener chatLogUpdateListener, ValueAnimator valueAnimator) {
        this.listener = chatLogUpdateListener;
        this.animator = valueAnimator;
    }

    @Override
    public void run() {
        if (!this.listener.task.activity.isFinishing()) {
            int paddingBottom;
            float animatedValue = ((Float) this.animator.getAnimatedValue()).floatValue();
            int currentPaddingBottom = this.listener.task.activity.chatList.getPaddingBottom();
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.listener.task.activity.appBar.getLayoutParams();
            // The app bar slides from -height to 0, e.g. height 120 at progress 0.25 gives -90,
            // while the content below gets topMargin 30.
            layoutParams.topMargin = -((int) (((double) this.listener.measuredHeight) * (1.0d - ((double) animatedValue))));
            this.listener.task.activity.appBar.setLayoutParams(layoutParams);
            layoutParams = (ViewGroup.MarginLayoutParams) this.listener.layout.getLayoutParams();
            layoutParams.topMargin = (int) (((float) this.listener.measuredHeight) * animatedValue);
            this.listener.layout.setLayoutParams(layoutParams);
            if (this.listener.task.adjustBottom) {
                layoutParams = (ViewGroup.MarginLayoutParams) this.listener.task.activity.bottomBarView.getLayoutParams();
                // The bottom bar is hidden below by minTextHeight at 0 and fully shown at 1; the
                // chat list bottom padding grows to match.
                layoutParams.bottomMargin = -((int) (((double) this.listener.minTextHeight) * (1.0d - ((double) animatedValue))));
                this.listener.task.activity.bottomBarView.setLayoutParams(layoutParams);
                paddingBottom = (int) (((float) this.listener.minTextHeight) * animatedValue);
            } else {
                paddingBottom = currentPaddingBottom;
            }
            // Top padding uses the topMargin of the params last assigned to layoutParams: the
            // content root's, or the bottom bar's when adjustBottom is set.
            this.listener.task.activity.chatList.setPadding(0, (layoutParams.topMargin + this.listener.task.activity.appBar.getMeasuredHeight()) + this.listener.task.activity.getHeaderHeight(), 0, paddingBottom);
            this.listener.task.activity.refreshLayout.setProgressViewOffset(false, this.listener.task.activity.getHeaderHeight() - ((int) (this.listener.task.offsetScale * 20.0f)), this.listener.task.activity.getHeaderHeight() + ((int) (this.listener.task.offsetScale * 44.0f)));
            // The video layout follows only once progress has reached fraction in the direction of
            // travel. E.g. start 0, target 1 and fraction 0.6 skip values below 0.6, and when
            // start equals target it always applies.
            if (this.listener.task.applyLayout && ((!(this.listener.startProgress < this.listener.targetProgress) || !(animatedValue < this.listener.fraction)) && (!(this.listener.startProgress > this.listener.targetProgress) || !(animatedValue > this.listener.fraction)))) {
                this.listener.task.activity.applyVideoLayout(this.listener.task.maxHeight, ((int) (((float) (this.listener.task.maxHeight - this.listener.task.minHeight)) * animatedValue)) + this.listener.task.minHeight, animatedValue);
            }
        }
    }
}
