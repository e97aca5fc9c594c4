/*
 * Builds the friends tab as an expandable list of sections (pending approvals, own profile,
 * favorites, recommended, plain friends, phone contacts) and keeps it in step with search,
 * selection and per-section expand state. updateLists renames and sorts the incoming users, sorts
 * them into sections and writes those sections into static parallel lists that the adapter reads
 * directly. refreshAdapter, refreshIfFavoriteChanged and removeUserFromSections reuse those static
 * lists, so every instance of the fragment shares one set of sections. The MainTabLogic is handed
 * over through LogicManager by an id stored in the fragment arguments, and expand or collapse
 * choices persist in SharedPreferences keyed by section.
 */
package com.veldevo.welvorix.android.task.main.tab.friends;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.db.SqliteWrapper;
import app.friend.list.adapter.FriendListAdapter;
import app.storage.Log;
import app.welvorix.callback.RefCountedHolder;
import app.welvorix.callback.LogicManager;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.data.AndroidUserData;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.presetIcon.SelectIconActivity;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MainTabFriendFragment extends Fragment implements FriendListAdapter.FriendListListener {
    public ExpandableListView listView = null;
    public SearchView searchView;
    public FriendListAdapter adapter;
    public MainTabLogic logic = null;
    /**
     * Submitting returns false so the SearchView keeps its default submit handling, while each
     * text change reruns the adapter filter so the list narrows as the user types.
     */
    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Needs the adapter created in onCreateView; the listener is attached to the search
            // view only after that assignment.
            adapter.getFilter().filter(newText);
            return true;
        }
    };

    /**
     * Maps each section title resource id to a fixed preference key, so the saved expand state is
     * tied to the section rather than to its position, which shifts as empty sections are left
     * out.
     */
    public static final Map<Integer, String> sectionKeys = Collections.unmodifiableMap(new HashMap<Integer, String>() {
        {
            put(R.string.friend_fragment_approval, "approval");
            put(R.string.friend_fragment_list_profile, "profile");
            put(R.string.friend_fragment_list_favorite, "favorite");
            put(R.string.friend_fragment_list_recommended, "recommended");
            put(R.string.friend_fragment_list_friend, "friend");
            put(R.string.friend_fragment_list_only_contact, "only_contact");
        }
    });

    // ************************************************
    //		メンバ
    // ************************************************
    public static List<Integer> sectionTitles = new ArrayList<>();
    /**
     * Parallel to sectionTitles: the items at index i belong to the title at index i, so both
     * lists must be cleared and added to together; the adapter is given these same list objects.
     */
    public static List<List<AndroidUserData>> sectionItems = new ArrayList<>();

    /**
     * Last user and request lists passed to updateLists, kept so the sections can be rebuilt later
     * without fetching the data again.
     */
    public static ArrayList<UserData> allUsers = new ArrayList<>();
    public static ArrayList<UserData> allRequests = new ArrayList<>();

    /**
     * Set on a child click, together with its favorite flag at that moment;
     * refreshIfFavoriteChanged compares against this flag.
     */
    public static UserData selectedUser = null;
    public static boolean selectedUserFavorite = false;



    // ************************************************
    //		下部リスト
    // ************************************************
    public synchronized void updateLists(final Context context, List<UserData> userList, List<UserData> usersRequestedFriendList) {
        SqliteWrapper db = SqliteWrapper.getInstance();

        //SQLiteに登録されているユーザ名で上書きする
        long start_time = System.nanoTime();

        // Names stored locally replace the incoming names in place on the caller's objects; an
        // empty result keeps the original name.
        for (UserData u : userList) {
            String name = db.getFriendName(context, u.getId(), false);
            if (!name.isEmpty()) {
                u.setName(name);
            }
        }

        for (UserData u : usersRequestedFriendList) {
            String name = db.getFriendName(context, u.getId(), false);
            if (!name.isEmpty()) {
                u.setName(name);
            }
        }

        //名前順のソート
        Comparator<UserData> byName = new Comparator<UserData>() {
            @Override
            public int compare(UserData u1, UserData u2) {
                return u1.getName().compareToIgnoreCase(u2.getName());
            }
        };

        // Sorts the caller's lists in place, case-insensitively, so every section built below
        // inherits alphabetical order.
        Collections.sort(userList, byName);
        Collections.sort(usersRequestedFriendList, byName);

        if (Log.isEnabled()) {
            long end_time = System.nanoTime();
            // Converts the nanosecond difference to milliseconds, for example 2,500,000 ns becomes
            // 2.5 ms.
            double time = 1e-6 * ((double) (end_time - start_time));
            Log.warn("[BENCHMARK]", "sort userList: time:" + time + "[ms]");
        }


        // Both lists are rebuilt from scratch in section order: approval, profile, favorite,
        // recommended, friend, only_contact.
        sectionTitles.clear();
        sectionItems.clear();

        //フレンドを「お気に入り」か「推薦候補」か「フレンド」に分ける。

        ArrayList<Integer> relatedIndexes = new ArrayList<>();
        ArrayList<UserData> recommendedUsers = new ArrayList<>();

        //リレーションを持つユーザーの一覧と、推薦候補ユーザーの一覧を作成
        for (int i = 0; i < userList.size(); i++) {

            UserData u = userList.get(i);
            long id = u.getId();
            int data_status = u.getRelation();

            // A nonzero relation marks the user as related; those indexes are skipped by the
            // favorite and friend sections, and only related users can become recommended, with
            // contains() stopping the same object from being added twice.
            if (data_status != 0) {
                //リレーションの有るユーザは「特別」
                relatedIndexes.add(i);

                //推薦対象のユーザは推薦候補
                boolean recommended = db.shouldRecommendUser(context, id);
                if (recommended && !recommendedUsers.contains(u)) {
                    recommendedUsers.add(u);
                }
            }
        }


        //ここから各セクションのデータを取得、登録するためのコーディング

        //**************************************
        //approvalセクション
        //**************************************

        //友達に登録される可能性があるユーザが存在しているか
        //（自分を友達に登録済みの相手を列挙し、、SQLiteから自分が友達登録済みの相手を引き、含まれるものを除去する）

        ArrayList<AndroidUserData> approvalItems = new ArrayList<>();

        // Requesters are taken from the second list only; being in the main user list does not
        // remove them from approval.
        for (UserData u : usersRequestedFriendList) {

            //SQLite検索
            boolean requested = db.isFriendRequested(context, u.getId());

            //友達未登録の場合はデータ追加
            if (!requested) {
                // A requester is listed for approval until I have asked them (accepted) myself.
                approvalItems.add(AndroidUserData.createData(u, UserData.Section.REQUEST));
            }
        }

        //アイテムの存在するセクションのみ登録
        if (!approvalItems.isEmpty()) {
            sectionTitles.add(R.string.friend_fragment_approval);
            sectionItems.add(approvalItems);
        }

        //**************************************
        //profileセクション
        //**************************************
        //自分自身のプロフィール表示
        sectionTitles.add(R.string.friend_fragment_list_profile);

        // The profile section is always present, even when every other section is empty, and holds
        // one entry built from the current user's own data.
        ArrayList<AndroidUserData> profileItems = new ArrayList<>();
        profileItems.add(AndroidUserData.createData(
                new UserData(MainUserData.getInstance().userId, MainUserData.getInstance().name, "",
                        MainUserData.getInstance().nickname, 2), UserData.Section.PROFILE));

        sectionItems.add(profileItems);

        //**************************************
        //favoriteセクション
        //**************************************
        //お気に入りユーザ追加
        ArrayList<AndroidUserData> favoriteItems = new ArrayList<>();

        // Favorites are drawn only from users without a relation, and are not removed from the
        // friend section below, so a favorite friend appears in both.
        for (int i = 0; i < userList.size(); i++) {

            //リレーションの無いユーザかつお気に入りならば追加
            if (!relatedIndexes.contains(i)) {

                UserData u = userList.get(i);

                //お気に入りに登録されていれば表示
                if (db.isFriendFavorite(context, u.getId())) {
                    favoriteItems.add(AndroidUserData.createData(u, UserData.Section.FAVORITE));
                }
            }
        }

        //アイテムの存在するセクションのみ登録
        if (!favoriteItems.isEmpty()) {
            sectionTitles.add(R.string.friend_fragment_list_favorite);
            sectionItems.add(favoriteItems);
        }

        //**************************************
        //recommendedセクション
        //**************************************
        ArrayList<AndroidUserData> recommendedItems = new ArrayList<>();
        // Keeps the name order of userList, since recommendedUsers was filled while walking the
        // sorted list.
        for (UserData u : recommendedUsers) {
            recommendedItems.add(AndroidUserData.createData(u, UserData.Section.RECOMMENDED));
        }

        //アイテムの存在するセクションのみ登録
        if (!recommendedItems.isEmpty()) {
            sectionTitles.add(R.string.friend_fragment_list_recommended);
            sectionItems.add(recommendedItems);
        }

        //**************************************
        //friendセクション
        //**************************************
        //リレーションの無い一般友人の追加。お気に入りによらない
        ArrayList<AndroidUserData> friendItems = new ArrayList<>();
        // Hidden friends are left out here only; a hidden user who is a favorite still shows in
        // the favorite section.
        for (int i = 0; i < userList.size(); i++) {
            if (!relatedIndexes.contains(i) && !db.isFriendHidden(context, userList.get(i).getId())) {  //非表示friendは表示しない
                friendItems.add(AndroidUserData.createData(userList.get(i), UserData.Section.FRIEND));
            }
        }

        //アイテムの存在するセクションのみ登録
        if (!friendItems.isEmpty()) {
            sectionTitles.add(R.string.friend_fragment_list_friend);
            sectionItems.add(friendItems);
        }

        //**************************************
        //only_contactセクション
        //**************************************

        ArrayList<UserData> only_contactList = db.getPhoneNumberUsers(context);

        // Contacts come from the local database instead of the passed lists, so this section can
        // appear even when both lists are empty.
        if (!only_contactList.isEmpty()) {
            sectionTitles.add(R.string.friend_fragment_list_only_contact);

            Random rand = new Random();
            ArrayList<AndroidUserData> items = new ArrayList<>();
            // Each contact gets a negative relation in the range -1 to -length of presetIcons,
            // picked at random on every rebuild; with 5 icons, a draw of 12 gives 12 % 5 + 1 = 3,
            // stored as -3.
            for (UserData u : only_contactList) {
                //負の値でプリセットアイコンをランダムに割り当てる
                u.setRelation((Math.abs(rand.nextInt()) % SelectIconActivity.presetIcons.length + 1) * -1);
                items.add(AndroidUserData.createData(u, UserData.Section.CONTACT));
            }
            sectionItems.add(items);
        }


        //リストのアップデート
        if (adapter != null) {
            // Without an adapter (before onCreateView) only the static lists change; onCreateView
            // later builds the adapter from them.
            adapter.groupIds = sectionTitles;
            adapter.childItems = sectionItems;
            adapter.getFilter().filter(searchView.getQuery());
            adapter.notifyDataSetChanged();
            onListChanged();
        }

        // When the call came from refreshIfFavoriteChanged the lists are allUsers and allRequests
        // themselves, equals holds and nothing is cleared; clearing first would otherwise empty
        // the very list being copied.
        if (!userList.equals(allUsers)) {
            allUsers.clear();
            allUsers.addAll(userList);
        }

        if (!usersRequestedFriendList.equals(allRequests)) {
            allRequests.clear();
            allRequests.addAll(usersRequestedFriendList);
        }
    }

    /***
     * アダプタによる表示のリフレッシュ
     * 静的変数に保持したsectionTitles, sectionItemsをもとに画面をリフレッシュ
     */
    public synchronized void refreshAdapter() {
        // Repeats the final step of updateLists without rebuilding, reapplying the current search
        // text so a filtered view stays filtered.
        if (adapter != null) {
            adapter.groupIds = sectionTitles;
            adapter.childItems = sectionItems;
            adapter.getFilter().filter(searchView.getQuery());
            adapter.notifyDataSetChanged();
            onListChanged();
        }
    }

    // ************************************************
    //		Activity関係
    // ************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if ( bundle == null ) {
            return;
        }

        // A missing id defaults to -1; logic stays null unless the registered holder is a
        // MainTabLogic.
        int logic_id = bundle.getInt( "main_tab_logic", -1 );
        RefCountedHolder l = LogicManager.instance.getLogic( logic_id );
        if( l instanceof MainTabLogic ) {
            this.logic = (MainTabLogic)l;
        }
        // The id is released right after lookup, so the same registration is not fetched twice;
        // onDestroy registers the logic again under a new id.
        LogicManager.instance.unregisterLogic( logic_id );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.main_tab_friend_fragment, container, false);

        listView = (ExpandableListView) view.findViewById(R.id.friendListView);

        // The adapter shares the static section lists, so updates from any instance reach it once
        // notifyDataSetChanged runs.
        adapter = new FriendListAdapter(getActivity(), this.logic, this, sectionTitles, sectionItems, false);

        listView.setAdapter(adapter);

        onListChanged();

        //子ビュークリック時の動作
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Falls back to the hosting MainTabActivity's logic when none came through the
                // arguments; if the host is not that activity, logic remains null.
                if( logic == null ) {
                    FragmentActivity a = getActivity();
                    logic = (a instanceof MainTabActivity)?((MainTabActivity)a).logic:null;
                }
                AndroidUserData u = (AndroidUserData) adapter.getChild(groupPosition, childPosition);

                UserData d = u.getUserData();
                if (d == null) {
                    return false;
                }

                // The favorite flag is recorded at selection time so a later
                // refreshIfFavoriteChanged can tell whether it changed while the user was
                // elsewhere.
                selectedUser = d;
                selectedUserFavorite =
                        SqliteWrapper.getInstance()
                                .isFriendFavorite(getContext(), selectedUser.getId());

                // The recommended flag lets the logic treat a recommended user differently from a
                // listed one.
                MainTabFriendFragment.this.logic.onSelected( d , u.isRecommendedUser() );
                return true;
            }
        });

        //検索ボックス設定
        searchView = (SearchView) view.findViewById(R.id.friendSearchView);

        //色変更、リスナ追加
        AppUtils.setupSearchView(searchView, R.color.text_black, false, queryListener, null);
        return view;
    }

    @Override
    public void onDestroy() {
        // Writes the new registration id into the arguments so a recreated fragment's onCreate can
        // fetch the same logic again.
        Bundle bundle = this.getArguments();
        if( bundle != null ) {
            bundle.putInt( "main_tab_logic" , LogicManager.instance.registerLogic( this.logic ) );
        }
        super.onDestroy();
    }

    /**
     * 選択中のフレンドのお気に入り状態に変更が有る場合、下部リストの更新処理を行う。
     */
    public synchronized void refreshIfFavoriteChanged(Context context) {
        // Nothing to compare until a friend has been tapped.
        if (selectedUser == null) {
            return;
        }

        boolean isFavorite = SqliteWrapper.getInstance().isFriendFavorite(context, selectedUser.getId());

        //値が一致すれば値はそのまま（更新不要）
        if (selectedUserFavorite == isFavorite) {
            return;
        }

        // Rebuilds from the cached lists, so favorites move between sections without waiting for
        // fresh data.
        updateLists(context, allUsers, allRequests);
    }


    /**
     * 対象ユーザを下部リストから消去する。
     */
    public synchronized void removeUserFromSections(UserData target) {
        // Matches by id, so every section holding the user loses its entry, for example both
        // favorite and friend.
        Map<AndroidUserData, List<AndroidUserData>> mapToRemove = new HashMap<>();

        //対象ユーザを下部リストから検索
        for (List<AndroidUserData> eachSec : sectionItems) {

            for (AndroidUserData oneInSec : eachSec) {

                UserData userData = oneInSec.getUserData();

                //ユーザーIDの一致で含有判定
                if (userData != null && userData.getId() == target.getId()) {
                    mapToRemove.put(oneInSec, eachSec);
                }
            }
        }

        //反復中は削除できないため、別のコンテナに集めてから削除
        for (Map.Entry<AndroidUserData, List<AndroidUserData>> oneSectionToRemove : mapToRemove.entrySet()) {
            // Removal goes through the owning section list, which is shared with the adapter, and
            // refreshAdapter then redraws it.
            oneSectionToRemove.getValue().remove(oneSectionToRemove.getKey());
        }

        refreshAdapter();
    }

    @Override
    public void onListChanged() {
        Context c = this.getContext();
        if( c == null ) {
            return;
        }
        SharedPreferences settings = c.getSharedPreferences( "main_tab_friend_fragment_expand_status" , Context.MODE_PRIVATE );
        List<Integer> tmpList;

        // Uses the filtered titles while a search is active, because group positions in the list
        // view follow what is shown.
        if ( adapter.showingFiltered ) {
            tmpList = adapter.filteredGroupIds;
        } else {
            tmpList = adapter.groupIds;
        }

        for (int i = 0; i < tmpList.size(); i++) {
            int groupId = tmpList.get(i);

            // Sections with no saved choice default to expanded; the loop only changes groups
            // whose state differs, matching by position i.
            boolean expand = settings.getBoolean( sectionKeys.get(groupId) , true );

            if (expand) {
                if (!listView.isGroupExpanded(i)) {
                    listView.expandGroup(i);
                }
            } else {
                if (listView.isGroupExpanded(i)) {
                    listView.collapseGroup(i);
                }
            }
        }
    }

    @Override
    public void onGroupExpansionChanged(int groupId, boolean expand) {
        // The adapter reports the title resource id, which sectionKeys turns into the same key
        // that onListChanged reads.
        String key = sectionKeys.get(groupId);

        Context c = this.getContext();
        if( c == null ) {
            return;
        }

        SharedPreferences settings = c.getSharedPreferences( "main_tab_friend_fragment_expand_status" , Context.MODE_PRIVATE );

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean( key, expand );
        // apply saves in the background without blocking the UI thread; the value is read again on
        // the next onListChanged.
        editor.apply();
    }
}
