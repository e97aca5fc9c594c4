/*
 * Reacts to a room-info request: on success, if a room window is attached, it saves restart state
 * and then opens room info; on failure it shows a connection error on the window if one exists.
 */
package app.welvorix.callback;

import app.callback.RoomListener;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class RoomStateListener implements RoomLogic.RoomInfoCallback {

    public final RoomLogic logic;

    public RoomStateListener(RoomLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess() {
        if (logic.roomWindow == null) {
            return;
        }

        logic.saveRestartState();
        logic.roomWindow.openRoomInfo();
    }

    @Override
    public void onFailure() {
        RoomListener listener = logic.roomWindow;
        if (listener == null) {
            return;
        }

        listener.showError(RoomLogic.ERROR_TYPE.CONNECT_ERROR);
    }
}
