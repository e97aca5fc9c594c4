/*
 * Turns raw sensor orientation readings into a display rotation of 0, 90, 180 or 270 for the
 * shared capture instance. It triggers changeOrientation only when that rotation actually changes.
 * On every reading it also forwards the current configuration orientation to the activity.
 */
package app.room.handlers;

import android.content.Context;
import android.view.OrientationEventListener;

import app.media.capture.CameraAudioCapture;
import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class RoomOrientationListener extends OrientationEventListener {

    public final RoomActivity activity;

    public RoomOrientationListener(RoomActivity activity, Context context, int delayMillisec) {
        super(context, delayMillisec);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // センサーの角度を90度単位の回転に丸める（範囲外は現状維持）
        int d = CameraAudioCapture.INSTANCE.displayRotation;
        // Only readings within about 20 degrees of a right angle move d. Other values, including
        // exactly 0 and OrientationEventListener's unknown value of -1, keep the current rotation.
        // For example, 95 gives 90, while 140 keeps the old value.
        if ((orientation > 0) && (orientation <= 20)) {
            d = 0;
        } else if ((orientation > 70) && (orientation <= 110)) {
            d = 90;
        } else if ((orientation > 160) && (orientation <= 200)) {
            d = 180;
        } else if ((orientation > 250) && (orientation <= 290)) {
            d = 270;
        } else if ((orientation > 340) && (orientation <= 360)) {
            d = 0;
        }

        if (CameraAudioCapture.INSTANCE.displayRotation != d) {
            CameraAudioCapture.INSTANCE.displayRotation = d;
            CameraAudioCapture.INSTANCE.changeOrientation();
            if (Log.isEnabled()) {
                Log.warn("RoomActivity", "onOrientationChanged:" + d);
            }
        }
        // This runs on every reading, even when the rotation did not change.
        activity.onOrientationChanged(activity.getResources().getConfiguration().orientation);
    }
}
