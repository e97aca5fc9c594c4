/*
 * Adapts a scheduled thread pool to TaskScheduler; rejected submissions are printed instead of
 * thrown, and an interrupted wait becomes a false result.
 */
package app.melvovia;

import app.welvorix.TaskScheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScheduledPoolExecutor implements TaskScheduler {
    public final ScheduledExecutorService executor;

    public ScheduledPoolExecutor(int corePoolSize) {
        this.executor = Executors.newScheduledThreadPool(corePoolSize);
    }

    /**
     * Both values are in milliseconds, and delay is used as the period between start times, so 0
     * and 500 start runs at 0, 500 and 1000 ms.
     */
    public void scheduleAtFixedRate(Runnable runnable, long initialDelay, long delay) {
        try {
            this.executor.scheduleAtFixedRate(runnable, initialDelay, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    public void execute(Runnable command) {
        try {
            this.executor.execute(command);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * The timeout is in seconds, unlike the scheduling values. This call only waits, so it returns
     * true only if shutdown was requested elsewhere and the pool finished within the timeout.
     */
    public boolean awaitTermination(long timeout) {
        try {
            return this.executor.awaitTermination(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }
}
