/*
 * Carries a room logic, a set and a completion state so that a window update can run later as a
 * Runnable. When run, it forwards the set and state to the room window's notifyCompletionState,
 * and does nothing if no window is attached at that moment.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.util.HashSet;

public class CompletionNotifier implements Runnable {
    public final RoomLogic roomLogic;
    public final HashSet set;
    public final CompletionData.STATE state;

    public CompletionNotifier(RoomLogic roomLogic, HashSet hashSet, CompletionData.STATE state) {
        this.roomLogic = roomLogic;
        this.set = hashSet;
        this.state = state;
    }

    @Override
    public void run() {
        if (roomLogic.roomWindow != null) {
            roomLogic.roomWindow.notifyCompletionState(set, state);
        }
    }
}
