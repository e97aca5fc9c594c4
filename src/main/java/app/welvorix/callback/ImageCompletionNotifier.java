/*
 * Holds an image completion index and state and, when run, passes them to the room's listener.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.completion.ImageCompletionData;
import com.veldevo.welvorix.core.logic.RoomLogic;

import app.callback.RoomListener;

public class ImageCompletionNotifier implements Runnable {

    public ImageCompletionNotifier(RoomLogic logic, int completionIndex, ImageCompletionData.STATE state) {
        this.logic = logic;
        this.index = completionIndex;
        this.state = state;
    }

    public void run() {
        // The listener is read when run, not when built; if none is set, the notice is dropped.
        RoomListener listener = this.logic.roomWindow;
        if (listener != null)
            listener.notifyImageCompletionState(this.index, this.state);
    }

    public final int index;
    public final ImageCompletionData.STATE state;
    public final RoomLogic logic;
}
