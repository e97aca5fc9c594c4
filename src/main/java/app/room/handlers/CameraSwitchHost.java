/*
 * Serves as the CameraAudioCapture.SwitchCameraCallback for a camera switch and keeps only the
 * SwitchCameraClickListener that started it.
 */
package app.room.handlers;

import app.media.capture.CameraAudioCapture;

/**
 * The callback of a camera switch started from the room screen: once the switch is done, the
 * room view is paused on the UI thread (RoomPostRunnable).
 */
public class CameraSwitchHost implements CameraAudioCapture.SwitchCameraCallback {

    public final SwitchCameraClickListener owner;

    public CameraSwitchHost(SwitchCameraClickListener owner) {
        this.owner = owner;
    }
}
