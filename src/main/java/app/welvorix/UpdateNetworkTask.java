package app.welvorix;

import app.util.AppUtils;

/**
 * Updates a network on a worker thread. The enable flag is passed as isPrivate and roleId as
 * answerId.
 */
public class UpdateNetworkTask implements Runnable {

    public final WelvorixWrapper wrapper;
    public final long roleId;
    public final String identifier;
    public final boolean enable;

    public UpdateNetworkTask(WelvorixWrapper wrapper, long roleId, String identifier, boolean enable) {
        this.wrapper = wrapper;
        this.roleId = roleId;
        this.identifier = identifier;
        this.enable = enable;
    }

    @Override
    public void run() {
        // The wrapper id is read at run time.
        AppUtils.welvorixNative.runUpdateNetworkWelvorix(wrapper.welvorixId, roleId, identifier, enable);
    }
}
