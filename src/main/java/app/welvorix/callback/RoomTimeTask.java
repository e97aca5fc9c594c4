/*
 * Runnable that pushes one fixed time value to the RoomLogic window call timer; the window is read
 * when the task runs, and if it is null the task does nothing.
 */
package app.welvorix.callback;

import app.callback.RoomListener;

import com.veldevo.welvorix.core.logic.RoomLogic;

public class RoomTimeTask implements Runnable {
    public final RoomLogic logic;
    public final long time;

    public RoomTimeTask(RoomLogic roomLogic, long time) {
        this.logic = roomLogic;
        this.time = time;
    }


    @Override
    public void run() {
        RoomListener listener = logic.roomWindow;
        if (listener != null) {
            listener.updateCallTimer(time);
        }
    }
}
