/*
 * Applies the user's microphone choice to the shared capture instance, where true selects the
 * external microphone, and then dismisses the activity's current dialog.
 */
package app.room.handlers;

import app.media.capture.CameraAudioCapture;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class MicSelectTask implements Runnable {

    public final RoomActivity activity;
    public final boolean enabled;

    public MicSelectTask(RoomActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        CameraAudioCapture.INSTANCE.setUseExternalMic(enabled);
        activity.dismissCurrentDialog();
    }
}
