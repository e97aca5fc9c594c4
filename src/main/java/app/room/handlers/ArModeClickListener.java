/*
 * Click handler for the AR mode button that only writes a warning-level log entry when logging is
 * enabled; it keeps no reference to the activity.
 */
package app.room.handlers;

import android.view.View;

import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class ArModeClickListener implements View.OnClickListener {

    public ArModeClickListener(RoomActivity activity) {
    }

    @Override
    public void onClick(View view) {
        if (Log.isEnabled()) {
            Log.warn("RoomActivity", "btnARMode onClick");
        }
    }
}
