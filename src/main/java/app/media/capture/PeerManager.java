/*
 * dispatch finds or creates the sender's StreamPeer and passes the packet on, stopAll halts every
 * peer, and PeerSession reads the map and registers itself in listener. The map field is mutable
 * and checked for null before each use, which is how a torn-down manager ignores further calls.
 */
package app.media.capture;

import app.session.video.VideoLayoutUpdater;
import app.stream.StreamPeer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import task.runner.model.PacketHeader;

/**
 * Keeps one StreamPeer per sender of a cast and hands each received media packet to its sender's
 * peer. Decoded video goes to the layout manager's windows (null during a voice call), decoded
 * audio to CameraAudioCapture's peer tracks.
 */
public class PeerManager {

    public final VideoLayoutUpdater layoutManager;

    /**
     * Peers by sender id.
     */
    public Map<Long, StreamPeer> peers = new ConcurrentHashMap<>();

    /**
     * The cast session open on this manager, if any.
     */
    public PeerSession listener = null;

    public PeerManager(VideoLayoutUpdater layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Queues one packet (type 1 audio, 2 video, 6 hero video, 10 hero audio) of length bytes for
     * decoding. Packets that come after the manager was torn down are dropped.
     */
    public void dispatch(long senderId, byte type, int length, byte[] data, PacketHeader header) {
        // Copied into a local so the null check and the later lookups use the same map even if the
        // field is cleared meanwhile.
        Map<Long, StreamPeer> map = peers;
        if (map == null) {
            return;
        }
        // Video needs somewhere to be shown; without a layout only audio is decoded.
        if (layoutManager == null && (type == 2 || type == 6)) {
            return;
        }
        StreamPeer peer;
        // The lock makes get-then-put atomic; without it, two threads seeing a new sender at once
        // could each create a StreamPeer and one would be lost.
        synchronized (this) {
            peer = map.get(senderId);
            if (peer == null) {
                peer = new StreamPeer(this, senderId);
                map.put(senderId, peer);
            }
        }
        // Called outside the lock, so the manager's monitor is not held while the peer takes the
        // packet.
        peer.submitData(type, length, data, header);
    }

    /**
     * Stops every peer's decoding; the peers and their decoders are kept.
     */
    public void stopAll() {
        Map<Long, StreamPeer> map = peers;
        if (map == null) {
            return;
        }
        for (StreamPeer peer : map.values()) {
            peer.stop();
        }
    }
}
