/*
 * Lists the user's rooms in an expandable list, grouped into invited, favorite and joined
 * sections. A search box filters the list through RoomFilter, and each section's expanded state is
 * kept in SharedPreferences. The grouped lists are static, so every instance shares them and they
 * outlive view recreation. setRoomList rebuilds them and pushes them into the adapter.
 * MainTabLogic arrives as a LogicManager index in the arguments during onCreate and is registered
 * back into the arguments in onDestroy, so a recreated fragment can get it again. Tapping a child
 * row opens the room, and long-pressing an invited room offers a denial that posts a room-exit
 * request.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;


import app.chat.model.RoomItem;
import app.room.list.RoomListAdapter;
import app.room.list.RoomFilter;
import app.storage.Log;
import app.welvorix.callback.RefCountedHolder;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.MainTabResultCallback;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.model.VersionCheckListenerManager;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter calls back into this fragment when filtering finishes and when the user toggles a
 * group.
 */
public class MainTabRoomFragment extends Fragment implements RoomListAdapter.GroupActionListener {
    public MainTabLogic mainTabLogic = null;

    public SearchView searchView;
    /**
     * Every change to the search text filters the list again. Returning false on submit leaves
     * submit to the default handling.
     */
    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            new RoomFilter(roomAdapter).filter(query);
            return true;
        }
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };
    public ExpandableListView roomListView;

    /**
     * Entry i of groupTitleIds is the title of the room list at entry i of groupedRooms. The two
     * lists are always cleared and filled together.
     */
    public static List<Integer> groupTitleIds = new ArrayList<Integer>();
    public static List<List<RoomItem>> groupedRooms = new ArrayList<List<RoomItem>>();

    public RoomListAdapter roomAdapter;

    /**
     * Maps each section's title string id to its preference key. Both the expand-state restore and
     * the toggle handler read this map.
     */
    public static final Map<Integer, String> sectionKeysByTitle = Collections.unmodifiableMap(new HashMap<Integer, String>() {
        {
            put(R.string.room_fragment_segment_invited, "invited");
            put(R.string.room_fragment_segment_favorite, "favorite");
            put(R.string.room_fragment_segment_joined, "joined");
        }
    });

    public MainTabRoomFragment() {

    }

    /**
     * Each room goes only into the first section it matches, checked in the order invited,
     * favorite, joined. Rooms that match none are dropped, and empty sections get no group.
     * Example: A invited, B favorite, C in no section gives two groups, invited [A] and favorite
     * [B].
     */
    public synchronized void setRoomList(ArrayList<RoomItem> rooms) {
        if (Log.isEnabled() == true) Log.warn("MainTabRoomFragment", "setRoomList");
        groupTitleIds.clear();
        groupedRooms.clear();
        ArrayList<RoomItem> invitedRooms = new ArrayList<RoomItem>();
        ArrayList<RoomItem> favoriteRooms = new ArrayList<RoomItem>();
        ArrayList<RoomItem> joinedRooms = new ArrayList<RoomItem>();
        for (RoomItem room: rooms) {
            if (room.isSection(RoomData.Section.INVITED) == true) {
                invitedRooms.add(room);
            } else {
                if (room.isSection(RoomData.Section.FAVORITE) == true) {
                    favoriteRooms.add(room);
                } else {
                    if (room.isSection(RoomData.Section.JOINED) == true) {
                        joinedRooms.add(room);
                    }
                }
            }
        }
        if (invitedRooms.isEmpty() == false) {
            groupTitleIds.add(R.string.room_fragment_segment_invited);
            groupedRooms.add(invitedRooms);
        }
        if (favoriteRooms.isEmpty() == false) {
            groupTitleIds.add(R.string.room_fragment_segment_favorite);
            groupedRooms.add(favoriteRooms);
        }
        if (joinedRooms.isEmpty() == false) {
            groupTitleIds.add(R.string.room_fragment_segment_joined);
            groupedRooms.add(joinedRooms);
        }

        // Before onCreateView the adapter is null and only the static lists are updated. The view
        // picks them up when it is created. searchView is created together with the adapter, so it
        // is non-null here.
        if (roomAdapter != null) {
            roomAdapter.groupTitleIds = groupTitleIds;
            roomAdapter.groups = groupedRooms;
            // The current query is applied again so that an active search still holds after a
            // rebuild, and then the saved expand state is restored.
            new RoomFilter(roomAdapter).filter(searchView.getQuery());
            roomAdapter.notifyDataSetChanged();
            onFilterFinished();
        }
    }

    /**
     * Repeats the end of setRoomList without rebuilding the groups. It reapplies the shared lists,
     * the current query and the expand state to the adapter.
     */
    public synchronized void refreshRoomList() {
        if (roomAdapter != null) {
            roomAdapter.groupTitleIds = groupTitleIds;
            roomAdapter.groups = groupedRooms;
            new RoomFilter(roomAdapter).filter(searchView.getQuery());
            roomAdapter.notifyDataSetChanged();
            onFilterFinished();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        final long packedPos = info.packedPosition;

        final int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
        final int childPos = ExpandableListView.getPackedPositionChild(packedPos);

        // Only child rows are handled. Returning false for a group header lets other handlers
        // process the item.
        if (ExpandableListView.getPackedPositionType(packedPos) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            return false;
        }
        // For any child row the method returns true, even when the item is not the denial action.
        final RoomItem roomItem = (RoomItem) roomAdapter.getChild(groupPos, childPos);

        // The denial request is fire-and-forget; MainTabResultCallback receives the room id to act on
        // the result.
        if (item.getItemId() == R.id.denial && roomItem != null) {
            final long roomId = roomItem.roomData.getId();
            // The callback receives mainTabLogic and the room id so it can handle the exit result
            // for that room.
            PostRequest request = RequestFactory.createPostRequest(new MainTabResultCallback(mainTabLogic, roomId));
            JSONObject object = new JSONObject();
            try {
                object.put("room_id", "" + roomId);
                object.put("user_id", MainUserData.getInstance().userId);
                object.put("mode", 0);
                object.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(object);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            ((AsyncPostRequest) request).execute(ApiEndpoints.ROOM_EXIT, object.toString());
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isEnabled() == true) Log.warn("MainTabRoomFragment", "onCreate");

        // With no arguments mainTabLogic stays null, and the child-click handler then tries the
        // hosting activity's logic instead.
        final Bundle args = getArguments();
        if (args == null) {
            return;
        }
        final int pressedLogicId = args.getInt("main_tab_logic", -1);
        final RefCountedHolder logic = LogicManager.instance.getLogic(pressedLogicId);
        if (logic instanceof MainTabLogic) {
            mainTabLogic = (MainTabLogic) logic;
        }
        // The index is unregistered whatever type it resolved to, so each registration is used
        // once.
        LogicManager.instance.unregisterLogic(pressedLogicId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        long packedPos = info.packedPosition;

        int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
        int childPos = ExpandableListView.getPackedPositionChild(packedPos);

        if (ExpandableListView.getPackedPositionType(packedPos) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            return;
        }
        final RoomItem roomItem = (RoomItem) roomAdapter.getChild(groupPos, childPos);
        // The denial menu is offered only for real, non-header rooms in the invited section.
        if (roomItem == null || roomItem.header == true) {
            return;
        }
        if (roomItem.isSection(RoomData.Section.INVITED) == false) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getMenuInflater().inflate(R.menu.menu_main_tab_group_room_invited, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.main_tab_room_fragment, container, false);
        roomListView = (ExpandableListView)v.findViewById(R.id.roomListView);
        // The adapter is given the shared static lists, so rooms set before the view existed
        // appear right away.
        roomAdapter = new RoomListAdapter(getActivity(), this, groupTitleIds, groupedRooms, false);

        roomListView.setAdapter(roomAdapter);
        // The saved expand state is restored as soon as the adapter is attached.
        onFilterFinished();
        roomListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parentView, View view, int groupPosition, int childPosition, long id) {
                if (mainTabLogic == null) {
                    // Fall back to the logic held by the hosting activity
                    final Activity activity = getActivity();
                    mainTabLogic = activity instanceof MainTabActivity ? ((MainTabActivity)activity).logic : mainTabLogic;
                }
                RoomItem roomItem = (RoomItem) roomAdapter.getChild(groupPosition, childPosition);
                mainTabLogic.selectedRoom = roomItem.roomData;
                mainTabLogic.goToScene(MainTabLogic.NEXT_SCENE.ROOM);
                return true;
            }
        });

        registerForContextMenu(roomListView);

        searchView = (SearchView)v.findViewById(R.id.roomSearchView);
        AppUtils.setupSearchView(searchView,
                R.color.text_black,
                false,
                queryListener,
                null);

        return v;
    }

    @Override
    public void onDestroy() {
        final Bundle args = getArguments();
        if (args != null) {
            // The logic is registered again so the arguments carry a new index for a recreated
            // fragment, whose onCreate will unregister it.
            args.putInt("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onFilterFinished() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        final SharedPreferences preferences = context.getSharedPreferences("main_tab_room_fragment_expand_status", Context.MODE_PRIVATE);

        // While a search is active, group positions follow the filtered list, so the filtered
        // title ids are used to map position i to its section.
        List<Integer> groupTitleIds = roomAdapter.filtering ? roomAdapter.filteredGroupTitleIds : roomAdapter.groupTitleIds;

        for (int i = 0; i < groupTitleIds.size(); i++) {
            int groupTitleId = groupTitleIds.get(i);

            // Sections default to expanded, so only a stored false collapses one. Example: with
            // the favorite key stored false and groups invited and favorite, group 0 is expanded
            // and group 1 is collapsed.
            if (preferences.getBoolean(sectionKeysByTitle.get(groupTitleId), true)) {
                if (!roomListView.isGroupExpanded(i)) {
                    roomListView.expandGroup(i);
                }
            } else {
                if (roomListView.isGroupExpanded(i)) {
                    roomListView.collapseGroup(i);
                }
            }
        }
    }

    @Override
    public void onGroupToggled(int groupTitleId, boolean expanded) {
        // The key is the section name from sectionKeysByTitle. It is stored in the same
        // preferences file that onFilterFinished reads.
        String key = sectionKeysByTitle.get(groupTitleId);

        Context context = getContext();
        if (context == null) {
            return;
        }

        final SharedPreferences preferences = context.getSharedPreferences("main_tab_room_fragment_expand_status", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, expanded);
        // apply() writes the change in the background, but later reads through the same
        // SharedPreferences object already see the new value.
        editor.apply();

    }
}
