/*
 * Builds the favorite and friend sections of a selectable friend list for sharing, and keeps each
 * section's expanded or collapsed state across sessions. setUserLists applies stored nicknames,
 * sorts by name, drops users that have a relation set, and fills the static sectionTitles and
 * sectionItems lists, which the adapter created in onCreateView reads directly. After new data
 * arrives, the current search query is reapplied and onListChanged expands or collapses each
 * visible section from shared preferences. onGroupExpansionChanged writes a section's state back
 * under the same key. Tapping a row toggles that user in the adapter's selection set.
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


import app.db.SqliteWrapper;
import app.friend.list.adapter.FriendListAdapter;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.data.AndroidUserData;
import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareFriendFragment extends Fragment implements FriendListAdapter.FriendListListener {
    /**
     * Maps each section title resource id to the preference key that stores its expanded state;
     * onListChanged and onGroupExpansionChanged both look sections up here.
     */
    public static final Map<Integer, String> sectionKeys = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
        put(R.string.friend_fragment_list_favorite, "favorite");
        put(R.string.friend_fragment_list_friend, "friend");
    }});
    /**
     * Static, so every instance and its adapter share one pair of lists; sectionTitles entry i
     * names the section whose rows are sectionItems entry i, and only non-empty sections are
     * present.
     */
    public static List<Integer> sectionTitles = new ArrayList<>();
    public static List<List<AndroidUserData>> sectionItems = new ArrayList<>();

    /**
     * Holds the sorted, renamed user list from the latest setUserLists call; it is rewritten only
     * when the contents differ.
     */
    public static ArrayList<UserData> lastUserList = new ArrayList<>();

    public ExpandableListView listView = null;
    public FriendListAdapter friendAdapter;
    public SearchView searchView;

    /**
     * Synchronized so two calls cannot clear and refill the shared static section lists at the
     * same time. Both input lists are changed in place, in their names and their order.
     */
    public synchronized void setUserLists(Context context, List<UserData> userList, List<UserData> businessList) {
        SqliteWrapper sqlite = SqliteWrapper.getInstance();

        long start = System.nanoTime();

        // ニックネームをセットし直す
        for (UserData user : userList) {
            // A non-empty stored nickname replaces the user's name, so the sort below and the
            // displayed list both use the nickname.
            String nick = sqlite.getNickName(context, user.getId(), false);
            if (!nick.isEmpty()) {
                user.setName(nick);
            }
        }
        for (UserData user : businessList) {
            String nick = sqlite.getNickName(context, user.getId(), false);
            if (!nick.isEmpty()) {
                user.setName(nick);
            }
        }

        // Orders by name ignoring case, e.g. "bob" sorts before "Carol"; the comparator is raw, so
        // the casts to UserData are needed.
        Comparator compareName = new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                UserData userA = (UserData) a;
                UserData userB = (UserData) b;
                return userA.getName().compareToIgnoreCase(userB.getName());
            }
        };

        Collections.sort(userList, compareName);
        Collections.sort(businessList, compareName);

        if (Log.isEnabled()) {
            // Elapsed nanoseconds times 1e-6 gives milliseconds, e.g. 2,500,000 ns logs 2.5.
            Log.warn("[BENCHMARK]", "sort userList: time:" + (System.nanoTime() - start) * 1.0E-6d + "[ms]");
        }

        // Cleared rather than replaced, because the adapter holds these same list objects and so
        // sees the rebuild.
        sectionTitles.clear();
        sectionItems.clear();

        // 関係が設定されているユーザーは以下のリストから除外する
        List<Integer> removeIds = new ArrayList<>();
        ArrayList<UserData> recommendedUsers = new ArrayList<>();
        // Records positions in userList, not ids, of users with any non-zero relation; both
        // section loops below skip these positions.
        for (int i = 0; i < userList.size(); i++) {
            UserData user = userList.get(i);
            long id = user.getId();
            int relation = user.getRelation();
            if (relation != 0) {
                removeIds.add(i);
                // おすすめユーザー
                if (sqlite.shouldRecommendUser(context, id) && !recommendedUsers.contains(user)) {
                    recommendedUsers.add(user);
                }
            }
        }

        // お気 に 入 り をセットする
        List<AndroidUserData> favoriteList = new ArrayList<>();
        for (int i = 0; i < userList.size(); i++) {
            // contains boxes i to an Integer, so it matches the stored indices by value.
            if (removeIds.contains(i)) {
                continue;
            }
            UserData user = userList.get(i);
            long id = user.getId();
            // Favorites are not excluded from the friend section below, so a favorite that is not
            // hidden appears in both sections.
            if (sqlite.isFriendFavorite(context, id)) {
                favoriteList.add(AndroidUserData.createData(user, UserData.Section.FAVORITE));
            }
        }
        // Sections are added only when non-empty, so position 0 may be either the favorite or the
        // friend section; sectionTitles tells which.
        if (!favoriteList.isEmpty()) {
            sectionTitles.add(R.string.friend_fragment_list_favorite);
            sectionItems.add(favoriteList);
        }

        // 友達 グ ル ー プ をセットする
        List<AndroidUserData> friendList = new ArrayList<>();
        for (int i = 0; i < userList.size(); i++) {
            if (removeIds.contains(i)) {
                continue;
            }

            // 非表示リストに入っているので給除く
            UserData user = userList.get(i);
            // The hidden check applies only to the friend section; the favorite loop above does
            // not consult it.
            if (sqlite.isFriendHidden(context, user.getId())) {
                continue;
            }
            friendList.add(AndroidUserData.createData(user, UserData.Section.FRIEND));
        }

        if (!friendList.isEmpty()) {
            sectionTitles.add(R.string.friend_fragment_list_friend);
            sectionItems.add(friendList);
        }

        // The adapter exists only after onCreateView; until then the data just waits in the static
        // lists.
        if (friendAdapter != null) {
            friendAdapter.groupIds = sectionTitles;
            friendAdapter.childItems = sectionItems;
            // Reapplies the current search text so refreshed data stays filtered the same way;
            // onListChanged then restores each section's saved expansion.
            friendAdapter.new FriendFilter().filter(searchView.getQuery());
            friendAdapter.notifyDataSetChanged();
            onListChanged();
        }

        if (!userList.equals(lastUserList)) {
            lastUserList.clear();
            lastUserList.addAll(userList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.main_tab_friend_fragment, container, false);

        listView = rootView.findViewById(R.id.friendListView);
        // Built over the static section lists, so data from an earlier setUserLists call shows at
        // once.
        friendAdapter = new FriendListAdapter(getActivity(), null, this, sectionTitles, sectionItems, true);

        listView.setAdapter(friendAdapter);
        // Applies the saved expansion states to the sections already present.
        onListChanged();

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                AndroidUserData data = (AndroidUserData) friendAdapter.getChild(groupPosition, childPosition);
                UserData userData = data.getUserData();
                // A tap adds the user if absent and removes it if present, e.g. tapping the same
                // row twice leaves it unselected.
                boolean selected = !friendAdapter.selectedUsers.contains(userData);
                if (selected) {
                    friendAdapter.selectedUsers.add(userData);
                } else {
                    friendAdapter.selectedUsers.remove(userData);
                }
                // Redraws all rows so the selection mark changes; returning true consumes the
                // click.
                friendAdapter.notifyDataSetInvalidated();
                return true;
            }
        });

        searchView = rootView.findViewById(R.id.friendSearchView);
        AppUtils.setupSearchView(searchView, R.color.text_black, false, queryListener, null);
        return rootView;
    }

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Each keystroke filters with the full current query text.
            friendAdapter.new FriendFilter().filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    // 以下グループ展開状態セーブのために使用する

    @Override
    public void onListChanged() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("share_friend_fragment_expand_status", Context.MODE_PRIVATE);

        List<Integer> groupIdList;
        // Group positions in the view follow the filtered title list while a filter is shown, so
        // saved states must be matched against that list, e.g. with only the friend section
        // visible, position 0 reads the "friend" key.
        if (friendAdapter.showingFiltered) {
            groupIdList = friendAdapter.filteredGroupIds;
        } else {
            groupIdList = friendAdapter.groupIds;
        }
        for (int groupIdx = 0; groupIdx < groupIdList.size(); groupIdx++) {
            int groupId = groupIdList.get(groupIdx);
            // Sections with no stored value default to expanded.
            boolean expanded = pref.getBoolean(sectionKeys.get(groupId), true);
            if (expanded) {
                // The view is changed only when its state differs from the stored one.
                if (!listView.isGroupExpanded(groupIdx)){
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
    public void onGroupExpansionChanged(int section, boolean expanded) {
        // section is looked up in sectionKeys, the same map onListChanged reads, so the saved flag
        // is found again under that section's key.
        String key = sectionKeys.get(section);
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("share_friend_fragment_expand_status", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, expanded);
        // apply writes the preference in the background without blocking the UI thread.
        editor.apply();
    }
}
