/*
 * Lets an ArrayAdapter of RoomItems show rows drawn by the main tab's RoomListAdapter, which is
 * built over rooms, a parallel list of each item's roomData. Row positions in both lists must
 * match, so removal goes through removeItem, which takes the entry out of both.
 */
package app.room.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.chat.model.RoomItem;

import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain list of room rows built from RoomItems; the rows are drawn by the main tab's room adapter,
 * which holds the same rooms in the same order.
 */
public class TelreVoRoomListAdapter extends ArrayAdapter<RoomItem> {

    /**
     * Filled in item order, so position n here is the room of item n.
     */
    public final ArrayList<RoomData> rooms = new ArrayList<>();
    public final app.ui.maintab.list.RoomListAdapter rowAdapter;

    public TelreVoRoomListAdapter(Context context, int resource, List<RoomItem> items) {
        super(context, resource, items);
        for (RoomItem item : items) {
            rooms.add(item.roomData);
        }
        rowAdapter = new app.ui.maintab.list.RoomListAdapter(context, resource, rooms);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row recycling follows the row adapter's own handling of convertView.
        return rowAdapter.getView(position, convertView, parent);
    }

    /**
     * Removes the row; a null item changes nothing.
     */
    public void removeItem(RoomItem item) {
        if (item == null) {
            return;
        }
        // Both lists lose the entry so positions keep lining up; ArrayAdapter.remove also notifies
        // the list view.
        remove(item);
        rooms.remove(item.roomData);
    }
}
