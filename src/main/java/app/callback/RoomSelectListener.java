/*
 * Callbacks for choosing rooms: the implementer answers isRoomSelected and, per id, isRoomLocked,
 * shows selectable rooms, applies changes as separate lists of ids switched on and off, and
 * handles back, clear, select-all and refresh.
 */
package app.callback;

import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;

public interface RoomSelectListener {
    boolean isRoomSelected();
    void onRoomSelectDone();
    void showSelectableRooms(ArrayList<RoomData> rooms);
    void updateRoomSelection(boolean isSelected, ArrayList<Long> onIds, ArrayList<Long> offIds);
    boolean isRoomLocked(long myPartyId);
    void onRoomSelectBack();
    void onRoomSelectClear();
    void onRoomSelectAll();
    void onRoomSelectRefresh();
}
