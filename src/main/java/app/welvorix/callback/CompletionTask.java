/*
 * A Runnable that reports a completion failure for the held set to the room window. It skips the
 * call when the room logic has no window at the time it runs.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.RoomLogic;

import java.util.HashSet;

public class CompletionTask implements Runnable {
    public final RoomLogic roomLogic;
    public final HashSet set;

    public CompletionTask(RoomLogic roomLogic, HashSet hashSet) {
        this.roomLogic = roomLogic;
        this.set = hashSet;
    }

    @Override
    public void run() {
        if (roomLogic.roomWindow != null) {
            roomLogic.roomWindow.notifyCompletionFailure(set);
        }
    }
}
