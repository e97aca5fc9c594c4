/*
 * Enables the cast capture button while the room logic reports casting and disables it otherwise,
 * using RoomActivity.setButtonEnabled.
 */
package app.room.handlers;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class ScrollStateTask implements Runnable {

    public final RoomActivity activity;

    public ScrollStateTask(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean enabled = activity.roomLogic.casting;
        RoomActivity.setButtonEnabled(activity, activity.castCaptureButton, enabled);
    }
}
