/*
 * Shows favorite and joined rooms as collapsible sections from which rooms can be selected for
 * sharing, and remembers each section's expanded state. setRoomList splits the incoming rooms into
 * the static sectionTitles and sectionItems lists, which the adapter built in onCreateView reads
 * directly. It then reapplies the search query and calls onFilterFinished, which expands or
 * collapses the visible sections from shared preferences. onGroupToggled stores a section's state
 * under the key that onFilterFinished reads back, and tapping a room toggles it in the adapter's
 * selection set.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;


import app.chat.model.RoomItem;
import app.room.list.RoomFilter;
import app.room.list.RoomListAdapter;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareGroupRoomFragment extends Fragment implements RoomListAdapter.GroupActionListener {
    /**
     * Maps each title resource id to the preference key for that section's expanded state.
     */
    public static final Map<Integer, String> sectionKeys = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
        put(R.string.room_fragment_segment_favorite, "favorite");
        put(R.string.room_fragment_segment_joined, "joined");
    }});
    /**
     * Shared by every instance and by the adapter; entry i of each list describes the same
     * section, and empty sections are left out.
     */
    public static List<Integer> sectionTitles = new ArrayList<>();
    public static List<List<RoomItem>> sectionItems = new ArrayList<>();

    public ExpandableListView listView;
    public RoomListAdapter roomAdapter;
    public SearchView searchView;

    /**
     * Synchronized so concurrent calls cannot interleave the clear and refill of the shared static
     * lists.
     */
    public synchronized void setRoomList(ArrayList<RoomItem> roomList) {
        if (Log.isEnabled()) {
            Log.warn("ShareGroupRoomFragment", "setRoomList");
        }

        sectionTitles.clear();
        sectionItems.clear();

        ArrayList<RoomItem> favoriteList = new ArrayList<>();
        ArrayList<RoomItem> joinedList = new ArrayList<>();

        // Input order is kept within each section; a room in neither the favorite nor the joined
        // section is not shown.
        for (RoomItem room : roomList) {
            if (room.isSection(RoomData.Section.FAVORITE)) {
                favoriteList.add(room);
            } else if (room.isSection(RoomData.Section.JOINED)) {
                joinedList.add(room);
            }
        }

        // お気に入りセクション
        if (!favoriteList.isEmpty()) {
            // Favorites come first when present, so position 0 is the joined section when there
            // are no favorites.
            sectionTitles.add(R.string.room_fragment_segment_favorite);
            sectionItems.add(favoriteList);
        }

        // 参加中セクション
        if (!joinedList.isEmpty()) {
            sectionTitles.add(R.string.room_fragment_segment_joined);
            sectionItems.add(joinedList);
        }

        // Null until onCreateView runs; the static lists alone carry the data until then.
        if (roomAdapter != null) {
            roomAdapter.groupTitleIds = sectionTitles;
            roomAdapter.groups = sectionItems;
            // Reapplies the current query, then restores the saved expansion of the sections now
            // visible.
            new RoomFilter(roomAdapter).filter(searchView.getQuery());
            roomAdapter.notifyDataSetChanged();
            onFilterFinished();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.main_tab_room_fragment, container, false);

        listView = rootView.findViewById(R.id.roomListView);
        roomAdapter = new RoomListAdapter(getActivity(), this, sectionTitles, sectionItems, true);

        listView.setAdapter(roomAdapter);
        // Applies the saved expansion states to the sections already present.
        onFilterFinished();

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                RoomItem roomItem = (RoomItem) roomAdapter.getChild(groupPosition, childPosition);
                RoomData roomData = roomItem.roomData;
                // A tap selects the room's data if absent and deselects it if present.
                boolean selected = !roomAdapter.selectedRooms.contains(roomData);
                if (selected) {
                    roomAdapter.selectedRooms.add(roomData);
                } else {
                    roomAdapter.selectedRooms.remove(roomData);
                }
                // Redraws all rows so the selection mark updates; returning true consumes the
                // click.
                roomAdapter.notifyDataSetInvalidated();
                return true;
            }
        });

        searchView = rootView.findViewById(R.id.roomSearchView);
        AppUtils.setupSearchView(searchView, R.color.text_black, false, queryListener, null);
        return rootView;
    }

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // A new RoomFilter is made for each change of the query text.
            new RoomFilter(roomAdapter).filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    // 以下グループ展開状態セーブのために使用する

    @Override
    public void onFilterFinished() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("share_group_room_fragment_expand_status", Context.MODE_PRIVATE);

        List<Integer> titleList;
        // While filtering, visible group positions follow filteredGroupTitleIds, e.g. if only
        // joined rooms match, position 0 reads the "joined" key; unset keys default to expanded.
        if (roomAdapter.filtering) {
            titleList = roomAdapter.filteredGroupTitleIds;
        } else {
            titleList = roomAdapter.groupTitleIds;
        }

        for (int groupIdx = 0; groupIdx < titleList.size(); groupIdx++) {
            int groupId = titleList.get(groupIdx);
            boolean expanded = pref.getBoolean(sectionKeys.get(groupId), true);
            if (expanded) {
                // The view is changed only when its state differs from the stored one.
                if (!listView.isGroupExpanded(groupIdx)) {
                    listView.expandGroup(groupIdx);
                }
            } else {
                if (listView.isGroupExpanded(groupIdx)) {
                    listView.collapseGroup(groupIdx);
                }
            }
        }
    }

    @Override
    public void onGroupToggled(int section, boolean expanded) {
        // section is looked up in sectionKeys, the map onFilterFinished reads, so the flag is
        // found again under that section's key.
        String key = sectionKeys.get(section);
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("share_group_room_fragment_expand_status", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, expanded);
        // apply saves in the background without blocking the UI thread.
        editor.apply();
    }
}
