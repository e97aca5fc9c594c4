package app.welvorix;

/**
 * The executors of one UdpTransmission, made by ExecutorFactory.setupExecutorsUDPTransmission.
 */
public interface UdpExecutors {
}
