package app.welvorix;

import app.util.AppUtils;

/**
 * Periodic task that runs the native timeout step for one Welvorix instance.
 */
public class TimeoutTask implements Runnable {
    public long welvorixId;

    public TimeoutTask(long welvorixId) {
        this.welvorixId = welvorixId;
    }

    @Override
    public void run() {
        // Each run forwards only the stored id, so the task follows whatever instance that id
        // names.
        AppUtils.welvorixNative.runTimeoutTask(welvorixId);
    }
}
