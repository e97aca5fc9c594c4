package app.welvorix;

import app.util.AppUtils;

/**
 * Runs the native force-no-connect TSD step, using the wrapper id at run time.
 */
public class ForceNoConnectTsdTask implements Runnable {

    public final WelvorixWrapper wrapper;

    public ForceNoConnectTsdTask(WelvorixWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        AppUtils.welvorixNative.runForceNoConnectTsdWelvorix(wrapper.welvorixId);
    }
}
