/*
 * Applies the outcome of a room action: success passes the room's id and the visibility chosen at
 * construction to setHeroNotification, and failure shows a connect error.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.RoomLogic;

public class RoomVisibilityCallback implements RoomLogic.RoomActionCallback {

    public final RoomLogic roomLogic;
    public final boolean visible;

    public RoomVisibilityCallback(RoomLogic roomLogic, boolean visible) {
        this.roomLogic = roomLogic;
        this.visible = visible;
    }

    @Override
    public void onSuccess() {
        roomLogic.roomWindow.setHeroNotification(roomLogic.getRoomId(), visible);
    }

    @Override
    public void onFailure() {
        roomLogic.roomWindow.showError(RoomLogic.ERROR_TYPE.CONNECT_ERROR);

    }

}
