/*
 * When run, passes the stored position to onFileSaved on the RoomLogic's roomWindow, and does
 * nothing if no window is set at that moment.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.RoomLogic;

import app.callback.RoomListener;

/**
 * {@link RoomLogic} の画面リスナーに位置を通知する Runnable。
 *
 * <p>実行時に {@link RoomListener#refreshRoom(int)} を呼ぶだけの単純なタスク。</p>
 */
public class RoomTaskRunnable implements Runnable {
    public final RoomLogic logic;
    public final int position;

    public RoomTaskRunnable(RoomLogic logic, int position) {
        this.logic = logic;
        this.position = position;
    }

    @Override
    public void run() {
        RoomListener window = logic.roomWindow;
        if (window != null) {
            window.onFileSaved(position);
        }
    }
}
