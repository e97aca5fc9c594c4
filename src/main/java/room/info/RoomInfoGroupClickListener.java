/*
 * Group click listener for the room info expandable list; each click asks
 * RoomInfoActivity.adjustListHeight to resize the list for the clicked group.
 */
package room.info;

import android.view.View;
import android.widget.ExpandableListView;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.info.RoomInfoActivity;

public class RoomInfoGroupClickListener implements ExpandableListView.OnGroupClickListener {

    public final RoomInfoActivity activity;

    public RoomInfoGroupClickListener(RoomInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        RoomInfoActivity.adjustListHeight(activity, parent, groupPosition);
        // Returning false leaves the click unhandled, so the list still expands or collapses the
        // group itself.
        return false;
    }

}
