/*
 * Timer task that hops to the UI thread on each tick and passes the current time, as formatted by
 * Date.toString, to RoomActivity.updateClock; the timer thread itself touches no views.
 */
package app.room.handlers;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

import java.util.Date;
import java.util.TimerTask;

public class ClockTimerTask extends TimerTask {

    public final RoomActivity activity;

    public ClockTimerTask(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RoomActivity.updateClock(activity, new Date().toString());
            }
        });
    }
}
