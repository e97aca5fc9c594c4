/*
 * Adapts a list of RoomItem for a list view while leaving the drawing of each row to a second
 * adapter. That second adapter reads a separate list holding each item's roomData.
 * notifyDataSetChanged rebuilds that list from items before announcing the change, so row
 * positions in both lists always refer to the same room.
 */
package app.welvorix.client.android.task.main.tab.rooms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.chat.model.RoomItem;

import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of found rooms. The owner replaces items and calls notifyDataSetChanged; the rows are drawn
 * by the main tab's room row adapter, which is given the same rooms in the same order.
 */
public class RoomListAdapter extends BaseAdapter {

    /**
     * The source list; when callers change it directly, they must call notifyDataSetChanged so
     * that rooms is rebuilt to match.
     */
    public List<RoomItem> items;
    /**
     * Holds the roomData of each item in items, in the same order; it is the list the row adapter
     * reads, so it is cleared and refilled rather than replaced.
     */
    public final ArrayList<RoomData> rooms = new ArrayList<>();
    public final app.ui.maintab.list.RoomListAdapter rowAdapter;

    public RoomListAdapter(Context context, int resource, List<RoomItem> items) {
        this.items = items;
        rowAdapter = new app.ui.maintab.list.RoomListAdapter(context, resource, rooms);
        rowAdapter.setNotifyOnChange(false);
        // Fills rooms before any row is requested, so getView works right after construction.
        syncRooms();
    }

    public final void syncRooms() {
        rooms.clear();
        for (RoomItem item : items) {
            rooms.add(item.roomData);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilding rooms first keeps the row adapter from drawing stale rooms at positions that
        // now hold other items.
        syncRooms();
        super.notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RoomItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever items are reordered or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position passes through unchanged, which holds only because rooms mirrors items
        // index for index.
        return rowAdapter.getView(position, convertView, parent);
    }
}
