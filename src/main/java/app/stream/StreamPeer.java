/*
 * Wraps AudioVideoDecoder for one sender id of a PeerManager and adds a stop that only ends the
 * decode thread.
 */
package app.stream;

import app.media.capture.PeerManager;
import app.welvorix.data.codec.AudioVideoDecoder;

/**
 * The decoder of one sender in a cast: its audio and video packets are decoded on its own thread
 * (see AudioVideoDecoder).
 */
public class StreamPeer extends AudioVideoDecoder {

    public StreamPeer(PeerManager manager, long senderId) {
        super(manager, senderId);
    }

    /**
     * Ends the decode thread; the decoders stay until release.
     */
    public void stop() {
        stopDecoderThread();
    }
}
