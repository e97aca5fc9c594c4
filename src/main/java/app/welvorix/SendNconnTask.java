package app.welvorix;

import app.util.AppUtils;

/**
 * Sends NCON data to one network, identified by its id and type.
 */
public class SendNconnTask implements Runnable {

    public final NetworkKey network;
    public final String data;

    public SendNconnTask(NetworkKey network, String data) {
        this.network = network;
        this.data = data;
    }

    @Override
    public void run() {
        AppUtils.welvorixNative.runSendNCONNetwork(network.id, network.netType, data);
    }
}
