package app.welvorix;

import app.util.AppUtils;

/**
 * Runs a native query on a worker thread. The wrapper supplies the instance id at run time.
 */
public class QueryTask implements Runnable {

    public final WelvorixWrapper wrapper;
    public final String listenerParams;
    public final long destinationUserId;
    public final byte destinationType;

    public QueryTask(
            WelvorixWrapper wrapper,
            String listenerParams,
            long destinationUserId,
            byte destinationType
    ) {
        this.wrapper = wrapper;
        this.listenerParams = listenerParams;
        this.destinationUserId = destinationUserId;
        this.destinationType = destinationType;
    }

    @Override
    public void run() {
        // Reads wrapper.welvorixId only when run() executes, not when the task is constructed.
        AppUtils.welvorixNative.runQueryWelvorix(
                wrapper.welvorixId,
                listenerParams,
                destinationUserId,
                destinationType
        );
    }
}
