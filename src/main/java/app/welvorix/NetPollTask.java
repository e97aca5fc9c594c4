package app.welvorix;

import app.util.AppUtils;
import app.melvovia.ScheduledPoolExecutor;

/**
 * Polls the network every 5000 ms, with the first run 5000 ms after construction.
 */
public class NetPollTask implements Runnable {

    public long welvorixId;
    public final TaskScheduler scheduler;

    public NetPollTask(long welvorixId) {
        this.welvorixId = welvorixId;
        scheduler = AppUtils.executorFactory.createScheduledExecutorService(1);
        ((ScheduledPoolExecutor) scheduler).scheduleAtFixedRate(this, 5000, 5000);
    }

    @Override
    public void run() {
        AppUtils.welvorixNative.runNetPollTask(welvorixId);
    }
}
