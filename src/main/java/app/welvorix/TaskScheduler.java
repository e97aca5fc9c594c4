/*
 * Scheduling contract with three operations: periodic runs, one-off execution, and a bounded wait
 * for termination that returns a boolean.
 */
package app.welvorix;

/**
 * A scheduler made by ExecutorFactory.createScheduledExecutorService. Delays and periods are in
 * milliseconds; the wait is in seconds.
 */
public interface TaskScheduler {
    void scheduleAtFixedRate(Runnable runnable, long initialDelay, long delay);

    void execute(Runnable command);

    boolean awaitTermination(long timeout);
}
