/*
 * Picks the current room in a chain of per-room dialogs. It adds that room to the activity's
 * shared selectedIds, then either shows the dialog for the next room or, after the last one, exits
 * all collected rooms.
 */
package app.room.exitroom;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.exitroom.ExitRoomActivity;
import com.veldevo.welvorix.core.DetailRoomData;

import java.util.ArrayList;

public class ExitRoomItemListener implements View.OnClickListener {
    public final ExitRoomActivity activity;
    public final ArrayList roomList;
    public final int index;

    public ExitRoomItemListener(final ExitRoomActivity activity, final ArrayList roomList, final int index) {
        this.activity = activity;
        this.roomList = roomList;
        this.index = index;
    }

    @Override
    public void onClick(final View v) {
        activity.dialog2 = null;
        // roomList is a raw list, so the element is cast to DetailRoomData, and its id is boxed
        // into the set.
        activity.selectedIds.add(Long.valueOf(((DetailRoomData)roomList.get(index)).getId()));
        // For example, with 3 rooms and index 2, 3 <= 3 holds, so this was the last dialog.
        if (roomList.size() <= index + 1) {
            if (!activity.selectedIds.isEmpty()) {
                activity.exitRoomLogic.exitRooms(activity.selectedIds);
            }
        } else {
            ExitRoomActivity.showLastHostDialog(activity, roomList, index + 1);
        }
    }
}
