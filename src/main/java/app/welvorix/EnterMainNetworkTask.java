package app.welvorix;

import app.util.AppUtils;

/**
 * Enters the main network. The enable flag becomes requestAffiliation, and the identifier becomes
 * the unidentified label.
 */
public class EnterMainNetworkTask implements Runnable {

    public final WelvorixWrapper wrapper;
    public final boolean enable;
    public final String identifier;

    public EnterMainNetworkTask(WelvorixWrapper wrapper, boolean enable, String identifier) {
        this.wrapper = wrapper;
        this.enable = enable;
        this.identifier = identifier;
    }

    @Override
    public void run() {
        // Reads wrapper.welvorixId only when run() executes.
        AppUtils.welvorixNative.runEnterMainNetworkWelvorix(wrapper.welvorixId, enable, identifier);
    }
}
