/*
 * Logs each touch on the chat list, calls RoomActivity.hideAllBars, and returns false so the list
 * still receives and handles the touch.
 */
package app.room.handlers;

import android.view.MotionEvent;
import android.view.View;

import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class ChatListTouchListener implements View.OnTouchListener {

    private static final String TAG = "RoomActivity";

    public final RoomActivity activity;

    public ChatListTouchListener(final RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (Log.isEnabled()) {
            Log.log(TAG, "chatListView: onTouch: " + event);
        }

        RoomActivity.hideAllBars(activity);
        return false;
    }
}
