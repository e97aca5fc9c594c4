/*
 * Handles a click on the room's favorite control. It asks the room logic to send a new favorite
 * state, which is the inverse of the room's current muted flag. The same value is passed to a
 * RoomVisibilityCallback.
 */
package app.room.handlers;

import android.view.View;

import app.callback.RoomListener;
import app.welvorix.callback.RoomVisibilityCallback;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class FavoriteClickListener implements View.OnClickListener {

    public final RoomActivity activity;

    public FavoriteClickListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        RoomLogic logic = activity.roomLogic;
        RoomListener roomWindow = logic.roomWindow;
        // The new state is the inverse of the current muted flag. A missing window yields true
        // here, but the check below returns before anything is sent.
        boolean changedFavorite = !(roomWindow == null ?
                false :
                roomWindow.isRoomMuted(logic.getRoomId()));
        logic = activity.roomLogic;
        if (logic.roomWindow == null) {
            return;
        }
        // Nothing is sent while the room logic reports that registration is still needed.
        if (logic.handleNeedsRegistration()) {
            return;
        }
        logic.sendFavoriteOrReservation(
                logic.roomWindow.isRoomMuted(logic.getRoomId()),
                changedFavorite,
                new RoomVisibilityCallback(logic,changedFavorite));
    }

}
