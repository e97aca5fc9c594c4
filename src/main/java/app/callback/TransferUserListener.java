/*
 * Callbacks for transferring to a user: the implementer shows a room with an error flag and one or
 * many users, records a chosen user with a changed flag, moves to a NEXT_SCENE, and handles
 * select, cancel and done.
 */
package app.callback;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.ShowTransferUserLogic;

import java.util.ArrayList;

public interface TransferUserListener {
    void onTransferDone();
    void showTransferRoom(RoomData d, boolean isErrorFlag);
    void showTransferUser(UserData user);
    void setTransferUser(UserData user, boolean isChanged);
    void moveToScene(ShowTransferUserLogic.NEXT_SCENE next);
    void onTransferCancel();
    void onTransferSelect(UserData user);
    void showTransferUsers(ArrayList<UserData> datas);
}
