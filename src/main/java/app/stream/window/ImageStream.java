/*
 * Decoded video source for one sender, with tile buffers sized by type: receive gets a 192 by 192
 * tile and send gets a 448 by 252 tile. Any other type leaves the tile buffers null and the tile
 * size 0. Its timestamp is the sender id, which VideoWindowManager uses as the remote window key.
 */
package app.stream.window;

import app.welvorix.data.codec.SenderTarget;

public class ImageStream extends SenderTarget implements ImageSource {
    public boolean complete;
    public byte format;

    public byte type;

    public byte[] tileData;
    public int[] tileIndex;
    public int tileWidth;
    public int tileHeight;

    /**
     * A remote frame's window is keyed by its sender, so the sender id stands as the timestamp.
     */
    @Override
    public long getTimestamp() {
        return senderId;
    }

    @Override
    public byte getType() {
        return type;
    }

    public ImageStream(long senderId, byte type) {
        super(senderId);
        this.type = type;
        if(type == ImageBufferFactory.TYPE_RECEIVE) {
            // The buffer uses 3/2 bytes per pixel: 192*192 = 36864 pixels give 55296 bytes, plus
            // one int index per pixel.
            this.tileData = new byte[192 * 192 * 3 / 2];
            this.tileIndex = new int[192 * 192];
            this.tileWidth = 192;
            this.tileHeight = 192;
        } else if(type == ImageBufferFactory.TYPE_SEND) {
            // 448*252 = 112896 pixels give 169344 bytes, plus one int index per pixel.
            this.tileData = new byte[448 * 252 * 3 / 2];
            this.tileIndex = new int[448 * 252];
            this.tileWidth = 448;
            this.tileHeight = 252;
        }
    }
}
