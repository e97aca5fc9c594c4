/*
 * Carries room creation results from the app.model RoomListener to the RoomLogic window, which is
 * a different app.callback RoomListener. On success, the new room id is added as a guest in
 * logic.clientStates, and the window is told the room was entered, with the autoJoin flag fixed at
 * construction. On failure, the window shows NOT_CREATE_ROOM, and a null window drops either
 * notification.
 */
package app.welvorix.callback;

import app.model.RoomListener;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class RoomCreateHandler implements RoomListener {
    public final RoomLogic logic;
    public final boolean autoJoin;

    public RoomCreateHandler(RoomLogic roomLogic, boolean autoJoin) {
        this.logic = roomLogic;
        this.autoJoin = autoJoin;
    }

    @Override
    public void onRoomReady(RoomData currentRoom) {
        // The guest is registered even when no window is attached.
        logic.clientStates.addGuest(currentRoom.getId());
        app.callback.RoomListener listener = logic.roomWindow;
        if (listener != null) {
            listener.onRoomEntered(currentRoom, autoJoin);
        }
    }

    @Override
    public void onRoomFailed() {
        app.callback.RoomListener listener = logic.roomWindow;
        if (listener != null) {
            listener.showError(RoomLogic.ERROR_TYPE.NOT_CREATE_ROOM);
        }
    }
}
