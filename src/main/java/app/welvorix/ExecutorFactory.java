package app.welvorix;

/**
 * Supplies the schedulers, workers and UDP executors used by the Welvorix classes.
 */
public interface ExecutorFactory {
    TaskScheduler createScheduledExecutorService(int corePoolSize);
    WorkerExecutor createExecutorService(int threads);
    UdpExecutors setupExecutorsUDPTransmission();
}
