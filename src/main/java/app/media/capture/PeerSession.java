/*
 * A session becomes the manager's listener when created and forwards packets only until stop. On
 * release it frees its sender's peer and unregisters, unless another session has replaced it.
 */
package app.media.capture;

import app.stream.StreamPeer;

import java.util.Map;

import task.runner.model.PacketHeader;

/**
 * A cast session with one sender: the packets forwarded to it are decoded by that sender's peer
 * in the manager.
 */
public class PeerSession {

    public final PeerManager manager;
    public final long senderId;
    public boolean stopped = false;

    public PeerSession(PeerManager manager, long senderId) {
        this.manager = manager;
        this.senderId = senderId;
        manager.listener = this;
    }

    /**
     * Synchronized with stop, so once stop returns, no further packet from this session reaches
     * dispatch.
     */
    public synchronized void forwardPacket(byte type, int length, byte[] payload, PacketHeader header) {
        if (stopped) {
            return;
        }
        manager.dispatch(senderId, type, length, payload, header);
    }

    /**
     * Null when the manager's map is gone or no packet for this sender has created a peer yet.
     */
    public StreamPeer peerOf() {
        Map<Long, StreamPeer> peers = manager.peers;
        return peers == null ? null : peers.get(senderId);
    }

    /**
     * Stops forwarding and ends the sender's decode thread.
     */
    public synchronized void stop() {
        stopped = true;
        StreamPeer peer = peerOf();
        if (peer != null) {
            peer.stop();
        }
    }

    /**
     * Frees the sender's decoders and detaches from the manager.
     */
    public synchronized void release() {
        StreamPeer peer = peerOf();
        if (peer != null) {
            peer.release();
        }
        // Clears the listener only if it is still this session; a newer session registered since
        // is left in place.
        if (manager.listener == this) {
            manager.listener = null;
        }
    }
}
