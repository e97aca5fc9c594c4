/*
 * Result of preparing a room: the ready RoomData, or a failure with no details.
 */
package app.model;

import com.veldevo.welvorix.core.RoomData;

public interface RoomListener {
    void onRoomReady(RoomData currentRoom);
    void onRoomFailed();
}
