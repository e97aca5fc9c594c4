/*
 * Turns highlighting back on in the room's chat adapter once the chat list's fade-in alpha
 * animation ends or is cancelled. It logs each animation phase when logging is on. The activity is
 * reached through the load task it holds, and the flag is left alone if the activity is finishing.
 */
package app.room.handlers;

import android.animation.Animator;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

import app.storage.Log;

public class AlphaAnimatorListener implements Animator.AnimatorListener {

    /**
     * Load task whose activity owns the chat list and adapter being faded in.
     */
    public final RoomActivity.ChatListLoadTask holder;

    public AlphaAnimatorListener(RoomActivity.ChatListLoadTask holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (holder.activity.isFinishing()) {
            return;
        }

        if (Log.isEnabled()) {
            Log.log("RoomActivity", "chatListView: onAnimationCancel: alpha");
        }

        // Cancel is handled the same as end, so highlighting comes back even when the fade is
        // interrupted.
        holder.activity.chatAdapter.highlightEnabled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (holder.activity.isFinishing()) {
            return;
        }

        if (Log.isEnabled()) {
            Log.log("RoomActivity", "chatListView: onAnimationEnd: alpha");
        }

        holder.activity.chatAdapter.highlightEnabled = true;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (Log.isEnabled()) {
            Log.log("RoomActivity", "chatListView: onAnimationStart: alpha");
        }
    }
}
