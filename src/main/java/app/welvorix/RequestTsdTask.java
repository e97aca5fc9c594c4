package app.welvorix;

import app.util.AppUtils;

/**
 * Requests TSD handling for one peer. The opponent key is passed as the listener id.
 */
public class RequestTsdTask implements Runnable {

    public final WelvorixWrapper wrapper;
    public final String opponentPublicKey;
    public final long destinationPeerId;

    public RequestTsdTask(WelvorixWrapper wrapper, String opponentPublicKey, long destinationPeerId) {
        this.wrapper = wrapper;
        this.opponentPublicKey = opponentPublicKey;
        this.destinationPeerId = destinationPeerId;
    }

    @Override
    public void run() {
        // Reads the wrapper id only at run time.
        AppUtils.welvorixNative.runRequestTSDWelvorix(wrapper.welvorixId, opponentPublicKey, destinationPeerId);
    }
}
