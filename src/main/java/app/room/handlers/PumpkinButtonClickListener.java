/*
 * Logs the click and asks the room logic's roomWindow, when one is set, to refresh its layout;
 * with no window the click does nothing more.
 */
package app.room.handlers;

import android.view.View;

import app.callback.RoomListener;
import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class PumpkinButtonClickListener implements View.OnClickListener {

    private static final String TAG = "RoomActivity";

    public final RoomActivity activity;

    public PumpkinButtonClickListener(final RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (Log.isEnabled()) {
            Log.warn(TAG, "pumpkinButton onClick");
        }
        RoomListener window = activity.roomLogic.roomWindow;
        if (window != null) window.refreshLayout();
    }
}
