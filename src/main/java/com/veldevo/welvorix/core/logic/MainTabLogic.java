/*
 * Runs the main tab. Its SignalK listener receives loaded user and room lists, keeps them in
 * rooms, otherRooms and stamps, and sends sorted views to the MainTabNavigator in view. After a
 * room list arrives, it does one of three things: opens a target room, resolves a one-to-one room,
 * or starts a chain of displays. The chain shows changed rooms, then invited rooms, then presented
 * stamps, then deleted rooms, then recommended users, and each step passes to the next when its
 * list is empty. Stamp and icon loading are asynchronous chains that call themselves with the next
 * index. Most calls to view are null-checked, and listState must be set before room lists are
 * handled.
 */
package com.veldevo.welvorix.core.logic;

import app.welvorix.data.RoomPostComparator;
import app.welvorix.data.UserNameComparator;
import app.model.BinaryListener;
import app.model.RoomListener;
import app.model.SignalK;
import app.model.UserListener;
import app.model.VersionCheckListenerManager;
import app.welvorix.callback.FriendRequestSender;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.MainTabRecommendCallback;
import app.welvorix.callback.RefCountedHolder;
import app.welvorix.callback.StampLoadCallback;
import app.welvorix.callback.StartupDataLoader;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;
import app.callback.ShareListener;
import app.callback.MainTabNavigator;
import app.welvorix.client.shared.view.MainTabDataSource;

import app.util.AppUtils;

import lib.friends.FriendStateUpdater;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as MainTabDataSource by forwarding each query to view, and returns a fixed fallback (-1,
 * false, null, an empty list or true) when view is null.
 */
public class MainTabLogic implements MainTabDataSource, RefCountedHolder {

    static {
        String newsUrl = ApiEndpoints.NEWS_LIST.url;
    }

    public LoginLogic loginLogic = null;

    public StartupDataLoader listState = null;

    public final StampDetailLogic stampDetailLogic = new StampDetailLogic();

    /**
     * goToScene passes these to view.onNextScene; within this class only ROOM and PHONE are sent.
     */
    public static enum NEXT_SCENE {
        ROOM, PHONE, ADD_FRIEND, EDIT_PROFILE, INVITE_FRIEND, CREATE_ROOM, SEND_MESSAGE, EXIT_ROOM,
        DELETE_ROOM, NEWS, STAMP_SHOP,PRESENT_HISTORY,HELP, COIN_CHARGE, REPORT, PASSWORD, NOTIFY_SETTING,
        PAINT_SETTING, INFORMATION, ACCOUNT_SETTING, SHARE, PIN_LOCK,PUBLIC_SEARCH,SOUND_SETTING,UNBLOCK,INVITE,CHILD_CLONE,DOWNLOAD_FOLDER;
    }

    public ShareListener sceneListener = null;
    public byte sceneRefCount = 0;

    /**
     * Each non-null listener raises sceneRefCount and replaces the current listener. Passing null
     * lowers the count and clears the listener only at zero. Example: set A, set B (count 2,
     * listener B), null (count 1, B kept), null (count 0, cleared).
     */
    public void setListener(ShareListener listener) {
        if(listener == null) {
            if (--sceneRefCount == 0) {
                sceneListener = null;
            }
        } else {
            ++sceneRefCount;
            sceneListener = listener;
        }
    }

    public byte pendingFlag = 0;

    public boolean appIndexingRoom = false;

    /**
     * The room that goToScene opens for ROOM or PHONE. It is set from the room list, from the app
     * indexing search and from a created private room.
     */
    public RoomData selectedRoom = null;

    /**
     * -1 means none. A positive value is resolved with view.findPrivateRoomId after the next room
     * list load and reset to -1 once handled.
     */
    public long pendingRoomId = -1;

    /**
     * 0 means none. A positive value is opened after the next room list load, and reset to 0 only
     * if that room is found in rooms.
     */
    public long targetRoomId = 0;

    public boolean showDataReset = false;

    public interface SearchCallback {
    }

    /**
     * A search that hands the room it found back to the main tab.
     */
    public interface MainTabSearchCallback extends SearchCallback {
        void onCallback(RoomData roomData);
    }

    public boolean invitePending = false;

    /**
     * Set once the start check has shown the rooms that changed while the app was away.
     */
    public boolean friendListShown = false;

    public SignalK dataListener = new SignalK() {

        @Override
        public void onUserListLoaded(ArrayList<UserData> friends, ArrayList<UserData> stamps) {
            // The stamp detail logic gets only users whose block state is 0, while the view gets
            // the full list.
            stampDetailLogic.setFriendList(filterVisibleUsers(friends));
            if(view != null) {
                view.showFriendLists(friends, stamps);
            }
        }

        @Override
        public void onRoomListLoaded(ArrayList<RoomData> rooms ,ArrayList <RoomData> others) {
            // The same list objects are kept and refilled, not replaced.
            MainTabLogic.this.rooms.clear();
            MainTabLogic.this.rooms.addAll(rooms);
            MainTabLogic.this.otherRooms.clear();
            MainTabLogic.this.otherRooms.addAll(others);
            showRoomList();

            // Only one branch runs per load. If targetRoomId is set but not found, it stays set
            // and neither the pending id nor the display chain is handled on this load.
            if(targetRoomId > 0) {
                for(RoomData room : MainTabLogic.this.rooms) {
                    if(room.getId() == targetRoomId) {
                        selectedRoom = room;
                        targetRoomId = 0;
                        goToScene(NEXT_SCENE.ROOM);
                        break;
                    }
                }
            } else if (pendingRoomId > 0) {
                long roomId = view.findPrivateRoomId(pendingRoomId);
                if ( roomId != -1) {
                    // 1対1既存
                    RoomData data = findRoomById(roomId);
                    if (data == null) {
                        // リスト未検出
                        data = view.loadRoomData(roomId);
                    }
                    selectedRoom = data;
                    pendingRoomId = -1;
                    goToScene(NEXT_SCENE.PHONE);
                }else {
                    // 新規
                    String incomingKey = MainUserData.getInstance().userId + "," + pendingRoomId;
                    // Cleared before the request starts, so a later room list load does not repeat
                    // it. Example: user id 12 and pending id 34 give the key "12,34".
                    pendingRoomId = -1;
                    createPrivateNetWork(incomingKey,true);
                }
            } else if(listState.changedRooms.isEmpty() == false) {
                showFriendList();
            } else if (listState.invitedRooms.isEmpty() == false) {
                showUserList();
            }

            // Runs after every room list load, whichever branch ran.
            if(sceneListener != null) {
                sceneListener.onShareNext();
            }
        }

        @Override
        public void onFriendListChanged() {
            if(view != null) {
                ArrayList<UserData> friendList = view.getFriends();

                // Friends are sorted by name. Blocked users are passed in the order the view
                // returned them.
                if (friendList.size() > 0) {
                    Collections.sort(friendList, new UserNameComparator());
                }

                ArrayList<UserData> blockedUsers = view.getBlockedUsers();

                view.showFriendLists(friendList, blockedUsers);
            }
        }

    };

    public MainTabNavigator view = null;

    public UserData currentUser = null;

    public ArrayList<RoomData> rooms = new ArrayList<RoomData>();

    public ArrayList<RoomData> otherRooms = new ArrayList<RoomData>();

    public ArrayList<StampData> stamps = new ArrayList<StampData>();

    public int stampIndex = 0;

    /**
     * Results come back through dataListener.onRoomListLoaded, which refreshes the lists and
     * decides what to open or show next.
     */
    public void loadRoomList() {
        listState.fetchRoomList(0, null, dataListener);
    }

    /**
     * Fourth step of the display chain. When the view has no deleted rooms, it moves on to
     * showInviteUsers.
     */
    public void showDeletedRooms() {
        if(Log.isEnabled()) {
            Log.log("MainTabLogic", "showDeletedRooms");
        }
        if(view != null) {
            List<RoomData> deletedList = view.getDeletedRooms();
            if(deletedList.isEmpty() == false) {
                view.showDeletedRooms(deletedList);
            } else {
                showInviteUsers();
            }
        }
    }

    /**
     * Last step of the display chain. With invites enabled, it posts a recommend-users request
     * whose reply MainTabRecommendCallback handles. Otherwise it clears the view and empties the
     * chain's lists through resetShowData.
     */
    public void showInviteUsers() {
        if(Log.isEnabled()) {
            Log.log("MainTabLogic", "showInviteUsers");
        }
        if(view != null) {
            boolean isFriend = view.isInviteEnabled();
            if (isFriend) {
                PostRequest request = RequestFactory.createPostRequest(new MainTabRecommendCallback(this));
                JSONObject json = new JSONObject();
                try {
                    json.put("user_id", MainUserData.getInstance().userId);
                    json.put("res_code", 1);
                    VersionCheckListenerManager.addCommonParams(json);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                ((AsyncPostRequest) request).execute(ApiEndpoints.RECOMMEND_USERS,json.toString());
            }else{
                resetView();
                resetShowData();
            }
        }
    }

    /**
     * Third step of the display chain: presented stamps are shown, and a null or empty list falls
     * through to showDeletedRooms.
     */
    public void showPendingUsers() {
        List dataList = listState.presentedStamps;
        if (dataList == null || dataList.isEmpty()) {
            showDeletedRooms();
        } else if (view != null) {
            view.showPresentedStamps(dataList);
        }
    }

    /**
     * Posts to STAMP_LIST. The reply is URL-decoded and parsed, and a "ret" flag of 0 means
     * success. On success the "data" array replaces stamps and image loading starts at index 0.
     * Any other flag hands the error code to VersionCheckListenerManager. Request failures are
     * only printed.
     */
    public void fetchStampList() {
        if (Log.isEnabled()) {
            Log.warn("MainTabLogic", "getStampList");
        }
        PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {

            @Override
            public void onSuccess(String response) throws Exception {
                String json = URLDecoder.decode(response, "UTF-8");

                JSONObject object = new JSONObject(json);

                JSONObject result = object.getJSONObject("ret");

                ResultData resultData = ResultData.fromJSON(result);
                if (resultData.getFlag() == 0) {

                    JSONArray array = object.getJSONArray("data");

                    StampData[] infos = StampData.fromJSONArray(array);

                    if (Log.isEnabled()) {
                        AppUtils.logBuilderInt(AppUtils.newBuilderWith("stamp_num:"), infos.length, "MainTabLogic");
                    }
                    stamps.clear();
                    stamps.addAll(Arrays.asList(infos));
                    // MainUserData receives this same list instance, so later changes to stamps
                    // are seen there too.
                    MainUserData.getInstance().stamps = stamps;
                    if (stamps.isEmpty() == false) {
                        loadStamp(0);
                    }

                } else {

                    if (Log.isEnabled()) {
                        AppUtils.logResult(resultData, AppUtils.newBuilderWith("error_code:"), ", message:", "MainTabLogic");
                    }
                    VersionCheckListenerManager.handleVersionResponse(resultData.getError_code(), object);
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("user_id", MainUserData.getInstance().userId);
            json.put("locale", MainUserData.getInstance().locale.getIndex());
            json.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) request).execute(ApiEndpoints.STAMP_LIST, json.toString());
    }

    /**
     * Index must be below stamps.size(). A stamp whose current version the view already has is
     * shown alone, and the method recurses to the next index at once. Example: three cached stamps
     * give calls for 0, 1 and 2, each showing one stamp. An uncached stamp first loads its tab
     * image, and the chain then continues through the frame callbacks.
     */
    public final void loadStamp(final int index) {
        final StampData stamp = stamps.get(index);
        if (view != null && view.hasStamp(stamp.getId()) && view.isStampVersionCurrent(stamp.getId(), stamp.getImgVersion())) {
            // キャッシュあるでの次へ
            ArrayList<StampData> list = new ArrayList<StampData>();
            list.add(stamp);
            if(view != null) {
                view.showStamps(list);
            }

            if (index + 1 < stamps.size()) {
                loadStamp(index + 1);
            }
            return;
        }
        ImageManager.getInstance().loadStampTabImage(stamp.getId(), new BinaryListener() {

            @Override
            public void onBytes(byte[] post) {
                if (view != null) {
                    // The tab image is stored at slot 0, and frames are requested as 1 to
                    // getSize(), so the two numberings do not overlap.
                    view.setStampImage(stamp.getId(), 0, post);
                }
                stampIndex = 0;
                for (int i = 0; i < stamp.getSize(); ++i) {
                    // Each frame request gets its own StampLoadCallback, carrying the frame number
                    // i and the stamp's list index.
                    ImageManager.getInstance().loadStampFrameImage(stamp.getId(), i + 1, new StampLoadCallback(MainTabLogic.this,stamp,i,index));
                }
            }
        });
    }

    /**
     * Icons load one at a time, and each load's Runnable starts the next index. Users with a null
     * or empty icon path are skipped. When index reaches the list size, the whole list is shown at
     * once. Example: paths [null, "a", null] from 0: index 0 skips to 1, icon 1 loads, then index
     * 2 finds no later path and steps to 3, which shows the list.
     */
    public final void loadUserIcons(final List<UserData> users, final int index, final boolean disableBlockBtn) {

        if (users.size() <= index) {
            // 最後までループ
            if (view != null) {
                view.showUserIcons(users, disableBlockBtn);
            }
            return;
        }

        final UserData user = users.get(index);
        String url = user.getIconPath();
        if (url == null || url.isEmpty()) {
            // パスなし
            for (int i = index + 1; i < users.size(); ++i) {
                String str = users.get(i).getIconPath();
                if (str != null && str.isEmpty() == false) {
                    // パスあり
                    loadUserIcons(users, i, disableBlockBtn);
                    return;
                }
            }
            // 全部パスなし
            loadUserIcons(users, index + 1, disableBlockBtn);
        } else {
            ImageManager.loadStampImage(user.getId(), url, new Runnable() {

                @Override
                public void run() {
                    loadUserIcons(users, index + 1, disableBlockBtn);
                }

            });
        }

    }

    @Override
    public long getCurrentRoomId() {
        if(view == null) {
            return -1;
        }
        return view.getCurrentRoomId();
    }

    @Override
    public void onRoomIdsUpdated(List<Long> roomIds) {
        if(view != null) {
            view.onRoomIdsUpdated(roomIds);
        }
    }

    @Override
    public void onUserDataChanged(UserData data) {
        if(view != null) {
            view.onUserDataChanged(data);
        }
    }

    public void resetView() {
        if(view != null) {
            view.clearView();
        }
    }

    @Override
    public void onMessagesUpdated(ArrayList<String> dailyMessages) {
        if(view != null) {
            view.onMessagesUpdated(dailyMessages);
        }
    }

    public void showRoomList() {
        if (Log.isEnabled()) {
            Log.warn("MainTabLogic", AppUtils.newBuilderWith("showRoomList:").append(rooms.size()).toString());
        }
        if(view == null) {
            return;
        }
        // When listState.stampFailed is set, the lists come from the view's getBlockedRooms and
        // getBlockedByRooms instead of rooms, and no separate other-room list is shown.
        if(listState.stampFailed) {
            ArrayList<RoomData> blocked = view.getBlockedRooms();
            ArrayList<RoomData> blockedBy = view.getBlockedByRooms();

            if (blocked.size() > 0) {
                Collections.sort(blocked, new RoomPostComparator());
            }
            if (blockedBy.size() > 0) {
                Collections.sort(blockedBy, new RoomPostComparator());
            }
            ArrayList<RoomData> mixedPrivate = new ArrayList<>();
            ArrayList<RoomData> mixedPublic = new ArrayList<>();
            for (RoomData room: blocked) {
                // A room goes to the private list only if its openness equals PRIVATE's index; any
                // other value, known or not, counts as public.
                if (room.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex()) {
                    mixedPrivate.add(room);
                } else {
                    mixedPublic.add(room);
                }
            }
            view.showPrivateRooms(mixedPrivate);
            view.showPublicRooms(mixedPublic, blockedBy);
        } else {
            ArrayList<RoomData> mixedPrivate = new ArrayList<>();
            ArrayList<RoomData> mixedPublic = new ArrayList<>();
            ArrayList<RoomData> visibleOthers = new ArrayList<>();
            // A copy is sorted, so otherRooms keeps its loaded order.
            visibleOthers.addAll(otherRooms);

            for(RoomData room: rooms) {
                if(room.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex()) {
                    mixedPrivate.add(room);
                } else {
                    mixedPublic.add(room);
                }
            }

            Collections.sort(mixedPrivate, new RoomPostComparator());
            Collections.sort(mixedPublic, new RoomPostComparator());
            Collections.sort(visibleOthers, new RoomPostComparator());
            view.showOtherRooms(visibleOthers);
            view.showPrivateRooms(mixedPrivate);
            view.showPublicRooms(mixedPublic,visibleOthers);
        }
    }

    /**
     * First step of the display chain. Changed rooms are sorted in place inside listState even
     * with no view, and an empty list falls through to showUserList.
     */
    public void showFriendList() {
        List<RoomData> dataList = listState.changedRooms;
        if(dataList == null || dataList.isEmpty()) {
            showUserList();
        } else {
            Collections.sort(dataList, new RoomPostComparator());
            if(view != null) {
                view.showChangedRooms(dataList);
            }
        }
    }

    /**
     * Second step of the display chain: invited rooms are sorted in place and shown, and an empty
     * list falls through to showPendingUsers.
     */
    public void showUserList() {
        List<RoomData> dataList = listState.invitedRooms;
        if(dataList == null || dataList.isEmpty()) {
            showPendingUsers();
        } else {
            Collections.sort(dataList, new RoomPostComparator());
            if(view != null) {
                view.showInvitedRooms(dataList);
            }
        }
    }

    /**
     * Emptying these lists means a later room list load does not start the display chain again.
     * Unlike the show methods, this requires all three lists to be non-null.
     */
    public void resetShowData() {
        if(Log.isEnabled()) {
            Log.log("MainTabLogic", "resetShowData");
        }
        showDataReset = true;
        listState.invitedRooms.clear();
        listState.changedRooms.clear();
        listState.presentedStamps.clear();
    }

    /**
     * Searches only rooms, not otherRooms, and returns the first room with that id or null.
     */
    public RoomData findRoomById(long roomId) {
        if(rooms == null) {
            return null;
        }
        for(RoomData data : rooms) {
            if(data.getId() == roomId) {
                return data;
            }
        }
        return null;
    }

    /**
     * The room found by id is selected and opened; popupListener is set to listState.
     */
    public void openAppIndexingRoom(String roomId) {
        if (Log.isEnabled()) {
            Log.warn("MainTabLogic", "showAppIndexingRoom:" + roomId);
        }
        // Stays true after this call; this class never sets it back to false.
        appIndexingRoom = true;

        SearchPublicRoomLogic logic = new SearchPublicRoomLogic();
        logic.popupListener = this.listState;
        logic.roomIdQuery = roomId;
        SearchCallback callback = new MainTabSearchCallback() {

            @Override
            public void onCallback(RoomData roomData) {
                selectedRoom = roomData;
                goToScene(NEXT_SCENE.ROOM);
            }
        };
        logic.queryPending = false;
        logic.searchRoomById(callback);
    }

    /**
     * A user picked in the friend list: remembered as currentUser and shown in the profile dialog.
     */
    public void onSelected(UserData user, boolean recommended) {
        currentUser = user;
        if(view != null) {
            view.showUserDialog(user, recommended);
        }
    }

    /**
     * For ROOM, a room whose client type equals BEAST's index is not opened, and view is not told.
     * selectedRoom must be set for ROOM.
     */
    public void goToScene(NEXT_SCENE scene) {
        if(scene == NEXT_SCENE.ROOM) {
            if(view.getClientType(selectedRoom.getId()) == SettingRoomLogic.CLIENT_TYPE.BEAST.getIndex()) {
                return;
            }
            if(Log.isEnabled()) {
                Log.log("MainTabLogic", AppUtils.newBuilderWith("sceneNext:").append(view.getClientType(selectedRoom.getId())).toString());
            }
        }
        if(view != null) {
            view.onNextScene(scene);
        }
    }

    /**
     * With no view, the update is reported as true.
     */
    @Override
    public boolean updateRoomDetail(DetailRoomData data) {
        if(view != null) {
            return view.updateRoomDetail(data);
        } else {
            return true;
        }
    }

    @Override
    public int getClientType(long id) {
        if(view != null) {
            return view.getClientType(id);
        }
        return -1;
    }

    @Override
    public byte[] getStampImage(long id, int index) {
        if(view == null) {
            return null;
        }
        return view.getStampImage(id, index);
    }

    @Override
    public int getRoomState(long id) {
        if(view == null) {
            return -1;
        }
        return view.getRoomState(id);
    }

    @Override
    public boolean isRoomAvailable(long id) {
        if(view != null) {
            return view.isRoomAvailable(id);
        }
        return false;
    }

    @Override
    public void selectRoom(long id) {
        if(view == null) {
            return;
        }
        view.selectRoom(id);
    }

    @Override
        public int getUserBlockState(long id) {
        if(view != null) {
            return view.getUserBlockState(id);
        }
        return -1;
    }

    @Override
    public void refreshRoom(long id) {
        if(view != null) {
            view.refreshRoom(id);
        }
    }

    @Override
    public void clearRoom(long id) {
        if(view != null) {
            view.clearRoom(id);
        }
    }

    @Override
    public ArrayList<ChatLogData> getChatLogs(long id) {
        if(view == null) {
            return new ArrayList<>();
        } else {
            return view.getChatLogs(id);
        }
    }

    @Override
    public boolean containsRoom(long id) {
        if(view != null) {
            return view.containsRoom(id);
        }
        return false;
    }

    @Override
    public boolean containsKey(String key) {
        if(view != null) {
            return view.containsKey(key);
        }
        return false;
    }

    @Override
    public void onUsersUpdated(List<UserData> users) {
        if(view != null) {
            view.onUsersUpdated(users);
        }
    }

    public boolean reserveFlag = false;

    @Override
    public void onRoomResult(long recoverId, boolean success) {
        if(view != null) {
            view.onRoomResult(recoverId, success);
        }
    }

    /**
     * currentUser must be set, since its id is sent with the request. A progress dialog shows
     * while the request runs and is dismissed on both outcomes, but only if a view is still
     * attached then.
     */
    public void createPrivateNetWork(String invitee, final boolean isGoChat) {
        if (view != null) {
            if(Log.isEnabled()) {
                Log.warn("MainTabLogic", "createPrivateNetWork showConnectProgressDialog");
            }
            view.showConnectProgressDialog();
        }
        FriendRequestSender.sendFriendRequest(invitee,
                currentUser.getId(),
                new RoomListener() {

            @Override
            public void onRoomReady(RoomData data) {
                selectedRoom = data;
                // The new room id is registered with listState as a guest before the room opens.
                listState.addGuest(data.getId());

                if(view != null) {
                    if (Log.isEnabled()) {
                        Log.warn("MainTabLogic", "createPrivateNetWork onSuccess dismissConnectProgressDialog");
                    }
                    view.dismissConnectProgressDialog();
                    view.openPrivateRoom(data, isGoChat);
                }
            }

            @Override
            public void onRoomFailed() {
                if (view != null) {
                    if (Log.isEnabled()) {
                        Log.warn("MainTabLogic", "createPrivateNetWork onFailed dismissConnectProgressDialog");
                    }
                    view.dismissConnectProgressDialog();
                    view.showConnectionError();
                }
            }
        });
    }

    /**
     * onUsersLoaded is handled as the failure path and shows a connection error. onUserChanged
     * passes the new data and block flag to the view.
     */
    public void addFriend(final UserData friend, boolean blockFlag) {
        FriendStateUpdater.changeFriendState(friend,
                blockFlag, new UserListener() {

            @Override
            public void onUsersLoaded() {
                if(view != null) {
                    view.showConnectionError();
                }
            }

            @Override
            public void onUserChanged(UserData newData, boolean blockFlag) {
                if(view != null) {
                    view.onFriendUpdated(newData, blockFlag);
                }
            }
        });
    }

    /**
     * Keeps users whose block state is 0. With no view, every user is dropped. Example: states 0,
     * 1 and 0 keep the first and third users.
     */
    public final List<UserData> filterVisibleUsers(List<UserData> users) {
        List<UserData> list = new ArrayList<UserData>();
        if(view == null) {
            return list;
        }
        for (UserData user : users) {
            if (view.getUserBlockState(user.getId()) == 0) {
                list.add(user);
            }
        }
        return list;
    }

}
