/*
 * Callbacks for deleting rooms: the implementer shows a RoomData list, deletes a list of room ids,
 * and handles cancel, done and DeleteRoomLogic errors.
 */
package app.callback;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.DeleteRoomLogic;

import java.util.ArrayList;

public interface DeleteRoomListener {
    void showDeleteRoomList(ArrayList<RoomData> list);
    void deleteRooms(ArrayList<Long> ids);
    void onDeleteRoomCancel();
    void onDeleteRoomDone();
    void showDeleteRoomError(DeleteRoomLogic.ERROR_TYPE err);
}
