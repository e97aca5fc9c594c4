/*
 * Pairs a sender id, held by the base class, with a video type byte.
 */
package app.stream.window;

import app.welvorix.data.codec.SenderBase;

public class ImageTypeState extends SenderBase {
    public byte type;

    public ImageTypeState(long senderId, byte type) {
        super(senderId);
        this.type = type;
    }
}
