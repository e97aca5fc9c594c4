package app.room.handlers;

import android.view.MotionEvent;
import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

/**
 * 指を離したときに RoomActivity の isInForeground を下ろすタッチリスナー。
 * タッチイベントは消費しない。
 */
public class FirstTouchResetListener implements View.OnTouchListener {

    public final RoomActivity activity;

    public FirstTouchResetListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            activity.isInForeground = false;
        }
        return false;
    }
}
