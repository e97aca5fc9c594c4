/*
 * Callbacks for leaving rooms, keyed by room ids: the implementer shows room lists and details,
 * exits or hides the given ids, and handles cancel, done and ExitRoomLogic errors.
 */
package app.callback;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.ExitRoomLogic;

import java.util.ArrayList;

public interface ExitRoomListener {
    void showExitRoomDetails(ArrayList<Long> roomIds, ArrayList<DetailRoomData> details);
    void exitRooms(ArrayList<Long> roomIds);
    void onExitRoomCancel();
    void onExitRoomDone();
    void showExitRoomList(ArrayList<RoomData> list);
    void hideExitRooms(ArrayList<Long> roomIds);
    void showExitRoomError(ExitRoomLogic.ERROR_TYPE err);
}
