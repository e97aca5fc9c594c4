/*
 * Opens room settings after a successful room-info request, or shows a connection error after a
 * failed one, each only if a room window is attached.
 */
package app.welvorix.callback;

import app.callback.RoomListener;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class RoomStateNotifier implements RoomLogic.RoomInfoCallback {

    public final RoomLogic logic;

    public RoomStateNotifier(RoomLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess() {
        // Saved before the window check, so restart state is stored even when no window is
        // attached.
        logic.saveRestartState();
        RoomListener listener = logic.roomWindow;
        if (listener == null) {
            return;
        }

        listener.openRoomSettings();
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
