package app.welvorix;

import app.util.AppUtils;

/**
 * Enters a network through the native instance, using the wrapper id at run time.
 */
public class EnterNetworkTask implements Runnable {

    public final WelvorixWrapper wrapper;

    public EnterNetworkTask(WelvorixWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        AppUtils.welvorixNative.runEnterNetworkWelvorix(wrapper.welvorixId);
    }
}
