/*
 * A fire-and-forget result callback: the RoomLogic argument and the success body are ignored, and
 * failures are only printed.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.RoomLogic;

import app.net.ResultCallback;

public class NullCallback implements ResultCallback {
    public NullCallback(RoomLogic roomLogic) {
    }

    @Override
    public void onFailure(Exception exc) {
        exc.printStackTrace();
    }

    @Override
    public void onSuccess(String str) throws Exception {
    }
}
