package app.welvorix;

import app.util.AppUtils;

/**
 * Asks the native instance to list its networks, using the wrapper id at run time.
 */
public class ListNetworksTask implements Runnable {

    public final WelvorixWrapper wrapper;

    public ListNetworksTask(WelvorixWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        AppUtils.welvorixNative.runListNetworksWelvorix(wrapper.welvorixId);
    }
}
