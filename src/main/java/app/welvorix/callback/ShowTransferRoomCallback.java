/*
 * Passes a room lookup result to the ShowTransferUserLogic's view. A ready room is shown together
 * with the refresh flag given at construction, and a failed lookup cancels the transfer. Both
 * calls are skipped while view is null.
 */
package app.welvorix.callback;

import app.model.RoomListener;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.ShowTransferUserLogic;

public class ShowTransferRoomCallback implements RoomListener {
    public final ShowTransferUserLogic logic;
    public final boolean refresh;

    public ShowTransferRoomCallback(ShowTransferUserLogic logic, boolean refresh) {
        this.logic = logic;
        this.refresh = refresh;
    }

    @Override
    public void onRoomReady(RoomData roomData) {
        if (this.logic.view != null) {
            this.logic.view.showTransferRoom(roomData, this.refresh);
        }
    }

    @Override
    public void onRoomFailed() {
        if (this.logic.view != null) {
            this.logic.view.onTransferCancel();
        }
    }
}
