/*
 * Pool contract: submit runnables, shut down with a wait, query shutdown.
 */
package app.welvorix;

/**
 * A worker pool made by ExecutorFactory.createExecutorService.
 */
public interface WorkerExecutor {
    void execute(Runnable runnable);

    void shutdownAndAwait();

    boolean isShutdown();
}
