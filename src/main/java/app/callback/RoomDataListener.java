/*
 * Callbacks for room data: queries for pin state, a PlaybackState per id, all rooms and the id at
 * a position, plus display, selection and removal, and refresh, back, clear and close events.
 */
package app.callback;

import app.welvorix.data.PlaybackState;
import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;

public interface RoomDataListener {
    void onRoomDataLoaded();
    boolean isRoomPinned(long l);

    PlaybackState getRoomDetail(long myPartyId);

    ArrayList<RoomData> getAllRooms();
    /**
     * The position is passed as a long, like the ids, not as an int index.
     */
    long getRoomIdAt(long position);
    void showRoomData(ArrayList<RoomData> datas);
    void showRoomInfo(RoomData d);
    void selectRoom(long myPartyId);
    void removeRoomData(RoomData d);
    void onRoomDataRefresh();
    void onRoomDataBack();
    void onRoomDataClear();
    void onRoomDataClose();
}
