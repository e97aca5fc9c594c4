/*
 * Uncompressed audio buffer tied to a sender id, with a sample array sized from its block count.
 */
package app.stream.codec;

import app.welvorix.data.codec.SenderTarget;

// 音声非圧縮データ
public class PcmBuffer extends SenderTarget {
    public int length;
    public short[] samples;
    public int channels;
    public int blockCount;

    public PcmBuffer(long senderId, int channels, int blockCount) {
        super(senderId);
        // Sized at 480 samples per block, so a blockCount of 2 gives 960 shorts; channels does not
        // affect the size.
        samples = new short[480 * blockCount];
        this.channels = channels;
        this.blockCount = blockCount;
    }
}
