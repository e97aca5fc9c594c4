/*
 * Click handler that reads the shared capture instance's torch state, sets the opposite state, and
 * then calls the activity's pauseRoom.
 */
package app.room.handlers;

import android.view.View;

import app.media.capture.CameraAudioCapture;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class SettingToggleClickListener implements View.OnClickListener {

    public final RoomActivity activity;

    public SettingToggleClickListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        CameraAudioCapture.INSTANCE.setTorch(!CameraAudioCapture.INSTANCE.isTorchEnabled());
        this.activity.pauseRoom();
    }
}
