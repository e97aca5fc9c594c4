package app.welvorix;

import app.util.AppUtils;

/**
 * Creates a network on a worker thread, using the wrapper's instance id at run time.
 */
public class CreateNetworkTask implements Runnable {

    public final WelvorixWrapper wrapper;
    public final String identifier;
    public final boolean private0;

    public CreateNetworkTask(WelvorixWrapper wrapper, String identifier, boolean private0) {
        this.wrapper = wrapper;
        this.identifier = identifier;
        this.private0 = private0;
    }

    @Override
    public void run() {
        // The private0 flag is passed through as the native isPrivate argument.
        AppUtils.welvorixNative.runCreateNetWorkWelvorix(wrapper.welvorixId, identifier, private0);
    }
}
