/*
 * StartCheckHandler calls onUserListLoaded with the friend and request lists; room lists and
 * friend-change events arrive through the other two methods.
 */
package app.model;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;

/**
 * Receives the lists the startup loader fetched for the main screen.
 */
public interface SignalK {

    void onUserListLoaded(ArrayList<UserData> friends, ArrayList<UserData> requests);

    void onRoomListLoaded(ArrayList<RoomData> rooms, ArrayList<RoomData> others);

    void onFriendListChanged();
}
