/*
 * Deferred call that holds one image completion id and a state, which may be null, and passes both
 * to the room window's updateImageCompletion when the runnable executes.
 */
package app.room.handlers;

import com.veldevo.welvorix.core.completion.ImageCompletionData;

public class ImageCompletionUpdateTask implements Runnable {

    public final RoomWindowController owner;
    public final int id;
    public final ImageCompletionData.STATE stateOrNull;

    public ImageCompletionUpdateTask(RoomWindowController owner, int id, ImageCompletionData.STATE stateOrNull) {
        this.owner = owner;
        this.id = id;
        this.stateOrNull = stateOrNull;
    }

    @Override
    public void run() {
        owner.roomWindow.updateImageCompletion(id, stateOrNull);
    }
}
