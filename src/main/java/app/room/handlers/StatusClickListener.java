/*
 * Click handler that tells the room logic's window listener the window is focused; if no room
 * window is set, the click does nothing.
 */
package app.room.handlers;

import android.view.View;

import app.callback.RoomListener;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class StatusClickListener implements View.OnClickListener {

    public final RoomActivity activity;

    public StatusClickListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        RoomListener roomListener = activity.roomLogic.roomWindow;
        if (roomListener != null) {
            roomListener.onWindowFocused();
        }
    }
}
