/*
 * Runnable that stops the camera through the CameraAudioCapture singleton each time it runs; the
 * constructor does not store the activity.
 */
package app.room.handlers;

import app.media.capture.CameraAudioCapture;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class RoomRefreshRunnable implements Runnable {

    public RoomRefreshRunnable(RoomActivity activity) {
    }

    @Override
    public void run() {
        CameraAudioCapture.INSTANCE.stopCamera();
    }
}
