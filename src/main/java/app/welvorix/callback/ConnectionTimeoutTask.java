/*
 * A timer task that logs a connection timeout and then fires the reset listener held by
 * WelvorixLogic once.
 */
package app.welvorix.callback;

import java.util.TimerTask;

import app.storage.Log;

public class ConnectionTimeoutTask extends TimerTask {
    public final WelvorixLogic welvorixLogic;

    public ConnectionTimeoutTask(WelvorixLogic welvorixLogic) {
        this.welvorixLogic = welvorixLogic;
    }

    @Override
    public void run() {
        if (Log.isEnabled()) {
            Log.warn("WelvorixLogic", "connection timeout 10000ms");
        }
        // The listener is cleared after it fires, so any later run only logs.
        if (welvorixLogic.resetListener != null) {
            welvorixLogic.resetListener.onReset();
            welvorixLogic.resetListener = null;
        }
    }
}
