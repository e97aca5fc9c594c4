/*
 * Click listener that forwards every click to roomLogic.refreshWindow on the activity it was built
 * with.
 */
package app.room.handlers;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class RoomLogicClickListener implements View.OnClickListener {

    public final RoomActivity activity;

    public RoomLogicClickListener(final RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.roomLogic.refreshWindow();
    }
}
