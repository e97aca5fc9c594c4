/*
 * Click handler that logs a camera-switch analytics event with value 0. It then asks the shared
 * capture instance to switch cameras, passing a CameraSwitchHost built around this listener as the
 * callback.
 */
package app.room.handlers;

import android.view.View;

import app.analytics.EventLogger;
import app.media.capture.CameraAudioCapture;

import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class SwitchCameraClickListener implements View.OnClickListener {

    public final RoomActivity activity;

    public SwitchCameraClickListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        EventLogger.logEventWithValue(FACustomEvent.ROOM_SWITCH_CAMERA, 0L);
        // When the switch completes, the room view is paused on the UI thread.
        CameraAudioCapture.INSTANCE.switchCamera2(new CameraSwitchHost(this));
    }
}
