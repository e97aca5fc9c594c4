/*
 * Compressed audio frame that copies a payload into its own 960-byte array. On the end piece it
 * strips a leading tag offset and zero-fills the unused tail. Only receive and send types allocate
 * storage. For other types data stays null and every write returns early.
 */
package app.stream.codec;

import app.welvorix.TaskTypes;
import app.welvorix.data.codec.EncodedFrame;

// 音声圧縮フレームデータ
public class VoiceBuffer extends EncodedFrame {
    public int sampleRate = 24000;
    public int channelCount = 1;

    public VoiceBuffer(byte type) {
        super(type);
    }

    /**
     * length is set first and is reset to 0 if the size check below rejects the write.
     */
    public void write(int size, byte[] data, byte flagEnd, int sampleRate, int channelCount) {
        this.length = size;
        if (this.data == null) {
            if (type != VoiceBufferFactory.TYPE_RECEIVE && type != VoiceBufferFactory.TYPE_SEND) {
                return;
            }
            // 960 bytes is the largest payload this frame can ever hold, because the size check
            // compares against it.
            this.data = new byte[960];
        }
        // A negative size, a null source, or a size larger than either array rejects the write,
        // with nothing copied and length 0.
        if (size < 0 || data == null || size > data.length || size > this.data.length) {
            this.length = 0;
            return;
        }
        System.arraycopy(data, 0, this.data, 0, this.length);
        // Only the end piece is shifted and filled; earlier pieces keep the raw copy and the
        // previous sampleRate and channelCount.
        if (flagEnd == 1) {
            if (type == VoiceBufferFactory.TYPE_RECEIVE || type == VoiceBufferFactory.TYPE_SEND) {
                // 先頭のオフセット分を詰める
                int offset = TaskTypes.SINGLE_TAG[0];
                // Shifts the payload left by the tag offset. Only the valid bytes after the offset
                // are copied, the count is never negative, and length shrinks to match.
                int remaining = Math.max(0, this.length - offset);
                System.arraycopy(this.data,
                        offset, this.data, 0, remaining);
                // Example: length 100 with an offset of 4 moves bytes 4 to 99 to the front,
                // leaving length 96; a length below the offset leaves 0.
                this.length = remaining;
                // The sample rate and channel count are only updated on an end piece of a receive
                // or send frame; otherwise the defaults of 24000 and 1, or earlier values, remain.
                this.sampleRate = sampleRate;
                this.channelCount = channelCount;
            }
            // 残りを0で埋める
            java.util.Arrays.fill(this.data, this.length, this.data.length, (byte) 0);
        }
    }
}
