package app.welvorix;

import app.util.AppUtils;

/**
 * Hands one received packet to the native side, on behalf of the instance that owns the
 * transmission.
 */
public class PacketReceivedTask implements Runnable {

    public final UdpTransmission trans;
    public final long packetId;

    public PacketReceivedTask(UdpTransmission trans, long packetId) {
        this.trans = trans;
        this.packetId = packetId;
    }

    @Override
    public void run() {
        // Uses the welvorixId of the owning transmission, not a separate id.
        AppUtils.welvorixNative.onPacketReceivedUDPTransmission(trans.welvorixId, packetId);
    }
}
