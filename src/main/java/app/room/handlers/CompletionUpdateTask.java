/*
 * Holds a set of completion ids and a state, which may be null, and forwards them to the room
 * window's updateCompletions when run, so the update can be posted to another thread.
 */
package app.room.handlers;

import com.veldevo.welvorix.core.completion.CompletionData;

import java.util.HashSet;

public class CompletionUpdateTask implements Runnable {

    public final RoomWindowController owner;
    public final HashSet ids;
    public final CompletionData.STATE stateOrNull;

    public CompletionUpdateTask(RoomWindowController owner, HashSet ids, CompletionData.STATE stateOrNull) {
        this.owner = owner;
        this.ids = ids;
        this.stateOrNull = stateOrNull;
    }

    @Override
    public void run() {
        owner.roomWindow.updateCompletions(ids, stateOrNull);
    }
}
