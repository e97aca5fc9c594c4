/*
 * Adapts a fixed-size thread pool to WorkerExecutor; tasks submitted after shutdown are rejected,
 * and the rejection is only printed, not thrown.
 */
package app.melvovia;

import app.welvorix.WorkerExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class FixedPoolExecutor implements WorkerExecutor {

    public final ExecutorService executor;

    public FixedPoolExecutor(int nThread) {
        this.executor = Executors.newFixedThreadPool(nThread);
    }

    public void execute(Runnable runnable) {
        try {
            this.executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    public void shutdownAndAwait() {
        // shutdownNow interrupts running tasks and drops queued ones; the wait that follows is
        // capped at ten seconds, and its timeout result is ignored.
        this.executor.shutdownNow();
        try {
            this.executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isShutdown() {
        return this.executor.isShutdown();
    }
}
