/*
 * Applies a room action result to the RoomLogic's roomWindow. Success sets the favorite state to
 * the refresh flag fixed at construction, and failure shows CONNECT_ERROR.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.RoomLogic;

public class RoomCallbackAdapter implements RoomLogic.RoomActionCallback {
    public final RoomLogic roomLogic;
    public final boolean refresh;

    public RoomCallbackAdapter(RoomLogic roomLogic, boolean refresh) {
        this.roomLogic = roomLogic;
        this.refresh = refresh;
    }

    @Override
    public void onSuccess() {
        roomLogic.roomWindow.setFavorite(this.refresh);
    }

    @Override
    public void onFailure() {
        roomLogic.roomWindow.showError(RoomLogic.ERROR_TYPE.CONNECT_ERROR);
    }
}
