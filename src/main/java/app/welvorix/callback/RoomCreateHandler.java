package app.welvorix.callback;

import app.model.RoomListener;
import app.welvorix.client.core.view.RoomWindowListener;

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
        logic.clientStates.setRoomId(currentRoom.getId());
        RoomWindowListener listener = logic.roomWindow;
        if (listener != null) {
            listener.onRoomCreated(currentRoom, autoJoin);
        }
    }

    @Override
    public void onRoomFailed() {
        RoomWindowListener listener = logic.roomWindow;
        if (listener != null) {
            listener.onRoomError(RoomLogic.ERROR_TYPE.NOT_CREATE_ROOM);
        }
    }
}
