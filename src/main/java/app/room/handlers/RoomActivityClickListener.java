/*
 * Click handler that toggles the chat view of the RoomActivity it was built with, through the
 * activity's static toggleChatView.
 */
package app.room.handlers;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class RoomActivityClickListener implements View.OnClickListener {
    public final RoomActivity activity;

    public RoomActivityClickListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        RoomActivity.toggleChatView(this.activity);
    }
}
