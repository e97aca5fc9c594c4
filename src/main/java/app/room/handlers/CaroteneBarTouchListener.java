package app.room.handlers;

import android.view.MotionEvent;
import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

/**
 * Caroteneバーのタッチリスナー。
 * タッチイベントは消費しない。
 */
public class CaroteneBarTouchListener implements View.OnTouchListener {

    public final RoomActivity activity;

    public CaroteneBarTouchListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        RoomActivity.reconnectRoom(activity);
        activity.animateCaroteneBar((RoomActivity.CaroteneBarState) null);
        return false;
    }
}
