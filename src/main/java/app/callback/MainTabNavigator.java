/*
 * Everything the main tab logic needs from its screen, in one interface. Output calls show lists,
 * dialogs, notices and scenes, and query calls return locally kept rooms, users, stamps and chat
 * logs. Rooms are named by long ids throughout, and users are named by UserData or by long ids.
 */
package app.callback;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * The main tab screen as MainTabLogic and its callbacks see it: lists, notices, scene changes and
 * the local data the logic asks for.
 */
public interface MainTabNavigator {
    // room lists
    void showPrivateRooms(ArrayList<RoomData> rooms);
    /**
     * Public rooms and the rooms the user was invited to come as two separate lists.
     */
    void showPublicRooms(ArrayList<RoomData> rooms, ArrayList<RoomData> invitedRooms);
    void showOtherRooms(ArrayList<RoomData> rooms);
    ArrayList<RoomData> getBlockedRooms();
    ArrayList<RoomData> getBlockedByRooms();
    long findPrivateRoomId(long userId);
    RoomData loadRoomData(long roomId);
    void selectTab(int position);
    void showRoom(long roomId);
    void setLoading(boolean loading);

    // friend lists
    void showFriendLists(List<UserData> friends, List<UserData> requests);
    ArrayList<UserData> getFriends();
    ArrayList<UserData> getBlockedUsers();
    void onFriendUpdated(UserData user, boolean approved);
    void showUserDialog(UserData user, boolean recommended);
    void refreshUser(UserData user);
    void updateUser(UserData user, boolean updated);
    void removeUser(UserData user);
    void refreshList();

    // notices shown one after another after the lists are loaded
    void showChangedRooms(List<RoomData> rooms);
    void showInvitedRooms(List<RoomData> rooms);
    void showPresentedStamps(List<StampData> stamps);
    List<RoomData> getDeletedRooms();
    void showDeletedRooms(List<RoomData> rooms);
    boolean isInviteEnabled();
    /**
     * disableBlockButton is passed with the whole list, so one call decides the block button for
     * every icon shown.
     */
    void showUserIcons(List<UserData> users, boolean disableBlockButton);
    void clearView();

    // stamps
    boolean hasStamp(long stampId);
    /**
     * Takes an image version along with the stamp id, so a stored stamp can be checked against a
     * given version.
     */
    boolean isStampVersionCurrent(long stampId, int imgVersion);
    /**
     * Images are keyed by stamp id and index, the same pair that getStampImage reads.
     */
    void setStampImage(long stampId, int index, byte[] image);
    byte[] getStampImage(long stampId, int index);
    void showStamps(ArrayList<StampData> stamps);

    // private rooms and scenes
    void showConnectProgressDialog();
    void dismissConnectProgressDialog();
    void showConnectionError();
    void openPrivateRoom(RoomData room, boolean goChat);
    void onNextScene(MainTabLogic.NEXT_SCENE scene);

    // local data the logic reads for its data source
    long getCurrentRoomId();
    int getClientType(long roomId);
    int getRoomState(long roomId);
    boolean isRoomAvailable(long roomId);
    boolean containsRoom(long roomId);
    boolean containsKey(String key);
    int getUserBlockState(long userId);
    ArrayList<ChatLogData> getChatLogs(long roomId);
    boolean updateRoomDetail(DetailRoomData data);
    void selectRoom(long roomId);
    void refreshRoom(long roomId);
    void clearRoom(long roomId);
    void onRoomIdsUpdated(List<Long> roomIds);
    void onRoomResult(long roomId, boolean success);
    void onUserDataChanged(UserData user);
    void onUsersUpdated(List<UserData> users);
    /**
     * Messages come as plain strings.
     */
    void onMessagesUpdated(ArrayList<String> messages);
}
