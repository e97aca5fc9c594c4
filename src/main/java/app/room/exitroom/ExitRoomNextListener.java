/*
 * Moves the same per-room dialog chain forward without selecting the current room. It shows the
 * dialog for index + 1, or after the last room exits whatever selectedIds already holds.
 */
package app.room.exitroom;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.exitroom.ExitRoomActivity;

import java.util.ArrayList;

public class ExitRoomNextListener implements View.OnClickListener {
    public final ExitRoomActivity activity;
    public final ArrayList roomList;
    public final int index;

    public ExitRoomNextListener(final ExitRoomActivity activity, final ArrayList roomList, final int index) {
        this.activity = activity;
        this.roomList = roomList;
        this.index = index;
    }

    @Override
    public void onClick(final View v) {
        activity.dialog2 = null;
        if (roomList.size() <= index + 1) {
            // If every room was skipped, the set is empty and exitRooms is not called.
            if (!activity.selectedIds.isEmpty()) {
                activity.exitRoomLogic.exitRooms(activity.selectedIds);
            }
        } else {
            ExitRoomActivity.showLastHostDialog(activity, roomList, index + 1);
        }
    }
}
