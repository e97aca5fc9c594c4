/*
 * Reports the outcome of a room notification change to RoomLogic's room window: success passes the
 * requested enabled value on, failure shows a connection error.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.RoomLogic;

public class RoomNotifyCallback implements RoomLogic.RoomActionCallback {

    public final RoomLogic logic;
    public final boolean enabled;

    public RoomNotifyCallback(RoomLogic logic, boolean enabled) {
        this.logic = logic;
        this.enabled = enabled;
    }

    @Override
    public void onSuccess() {
        logic.roomWindow.setRoomNotification(enabled);
    }

    @Override
    public void onFailure() {
        logic.roomWindow.showError(RoomLogic.ERROR_TYPE.CONNECT_ERROR);
    }
}
