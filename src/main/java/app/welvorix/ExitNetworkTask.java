package app.welvorix;

import app.util.AppUtils;

/**
 * Exits a network. The substate value becomes answerId, alongside the network type.
 */
public class ExitNetworkTask implements Runnable {

    public final WelvorixWrapper wrapper;
    public final long substate;
    public final byte netType;

    public ExitNetworkTask(WelvorixWrapper wrapper, long substate, byte netType) {
        this.wrapper = wrapper;
        this.substate = substate;
        this.netType = netType;
    }

    @Override
    public void run() {
        // The wrapper id is read at run time.
        AppUtils.welvorixNative.runExitNetworkWelvorix(
                wrapper.welvorixId,
                substate,
                netType
        );
    }
}
