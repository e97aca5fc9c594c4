/*
 * Starts the chat log open or close animation. It reads the current layout as a starting progress
 * and runs a ValueAnimator for 300 ms toward open (1) or closed (0). Each frame goes to
 * ChatLogUpdateListener, which posts a ChatLogFrameTask to move the app bar, content root, bottom
 * bar and video layout. It shares the activity's heightAnimator and heightLock with the cast
 * height animation, so it only starts when no such animation is running.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.util.AppUtils;
import app.storage.Log;

import com.veldevo.welvorix.android.R;

public class ChatLogAnimateTask implements Runnable {
    public final RoomActivity activity;
    /**
     * When true, each frame also slides the bottom bar and sets the chat list's bottom padding.
     */
    public final boolean adjustBottom;
    /**
     * When true, frames may also resize the video layout once progress passes the cast fraction.
     */
    public final boolean applyLayout;
    public final int maxHeight;
    public final int minHeight;
    public final boolean open;
    /**
     * Scales the refresh indicator offsets applied on each frame.
     */
    public final float offsetScale;

    public ChatLogAnimateTask(RoomActivity roomActivity, boolean open, int minHeight, int maxHeight, boolean adjustBottom, float offsetScale, boolean applyLayout) {
        this.activity = roomActivity;
        this.open = open;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.adjustBottom = adjustBottom;
        this.offsetScale = offsetScale;
        this.applyLayout = applyLayout;
    }

    @Override
    public void run() {
        if (!this.activity.isFinishing()) {
            synchronized (this.activity.heightLock) {
                // Only one height animation runs at a time; if one is already running, no
                // animation starts here.
                if (this.activity.heightAnimator == null || !this.activity.heightAnimator.isRunning()) {
                    FrameLayout frameLayout = (FrameLayout) this.activity.findViewById(R.id.content_root);
                    int appBarHeight = this.activity.appBar.getMeasuredHeight();
                    int miniTextViewHeight = (int) this.activity.getResources().getDimension(R.dimen.chat_log_txt_edit_size_min);
                    ViewGroup.LayoutParams castLayoutParams = this.activity.castContainer.getLayoutParams();
                    // Progress is how far the content root has been pushed down by the app bar,
                    // e.g. topMargin 60 with a 120 px bar gives 0.5.
                    float startProgress = ((float) ((ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams()).topMargin) / ((float) appBarHeight);
                    float finalF = this.open ? 1.0f : 0.0f;
                    // Where the cast container height sits between minHeight and maxHeight; frames
                    // use it to decide when the video layout starts following.
                    float fraction = ((float) (castLayoutParams.height - this.minHeight)) / ((float) (this.maxHeight - this.minHeight));
                    this.activity.heightAnimator = ValueAnimator.ofFloat(new float[]{startProgress, finalF});
                    this.activity.heightAnimator.setDuration(300);
                    this.activity.heightAnimator.addUpdateListener(new ChatLogUpdateListener(this, appBarHeight, frameLayout, miniTextViewHeight, startProgress, finalF, fraction));
                    this.activity.heightAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (Log.isEnabled()) {
                                Log.log("RoomActivity", AppUtils.newBuilderWith("chatLogAnimate: onAnimationStart:").append(startProgress > finalF).toString());
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (Log.isEnabled()) {
                                Log.log("RoomActivity", AppUtils.newBuilderWith("chatLogAnimate: onAnimationEnd:").append(startProgress > finalF).toString());
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            if (Log.isEnabled()) {
                                Log.log("RoomActivity", AppUtils.newBuilderWith("chatLogAnimate: onAnimationCancel:").append(startProgress > finalF).toString());
                            }
                        }
                    });
                    this.activity.heightAnimator.start();
                    return;
                }
                // With an animation already running, chatLogOpen is stored as the opposite of open
                // instead.
                RoomActivity roomActivity = this.activity;
                boolean nextOpen = !this.open;
                roomActivity.chatLogOpen = nextOpen;
            }
        }
    }
}
