package app.welvorix;

import app.util.AppUtils;

/**
 * Forces a TSD server connection for the handle given at construction.
 */
public class ForceTsdConnectTask implements Runnable {

    public final long cWelvorix;

    /**
     * The wrapper argument is not stored; only cWelvorix is used.
     */
    public ForceTsdConnectTask(WelvorixWrapper wrapper, long cWelvorix) {
        this.cWelvorix = cWelvorix;
    }

    @Override
    public void run() {
        AppUtils.welvorixNative.forceTsdServerConnection(cWelvorix);
    }
}
