/*
 * Rooms arrive as RoomData, either as a list to show or as one deleted room; errors come as
 * FriendInvitationLogic.ERROR_TYPE, and completion and closing carry no data.
 */
package app.callback;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.FriendInvitationLogic;

import java.util.ArrayList;

/**
 * The screen that invites a friend into one of the user's rooms.
 */
public interface FriendInvitationListener {

    void closeScreen();

    void onInvitationDone();

    void showError(FriendInvitationLogic.ERROR_TYPE errorType);

    void showRoomList(ArrayList<RoomData> rooms);

    void onRoomDeleted(RoomData room);

    void showInvitationCompleted();
}
