/*
 * Compressed video frame that copies a payload into its own 160000-byte array. For stream types 1
 * and 2 it strips a leading tag offset and zero-fills the unused tail. Only receive and send types
 * allocate storage; for other types data stays null and writes return early. Stream type 2 also
 * keeps the mode, and the format and reserved arguments are not used.
 */
package app.stream.window;

import app.welvorix.TaskTypes;
import app.welvorix.data.codec.EncodedFrame;

import java.util.Arrays;

public class ImageBuffer extends EncodedFrame {

    public byte mode = 0;

    public ImageBuffer(byte type) {
        super(type);
    }

    public void write(int s, byte[] data, byte stream_type,
                      @SuppressWarnings("unused") byte format, byte mode,
                      @SuppressWarnings("unused") byte reserved) {
        this.length = s;
        if(this.data == null) {
            if(type != ImageBufferFactory.TYPE_RECEIVE && type != ImageBufferFactory.TYPE_SEND) {
                return;
            }
            // 400 * 400 = 160000 bytes, the largest payload a write can accept.
            this.data = new byte[400 * 400];
        }
        // A negative size, a null source, or a size larger than either array rejects the write,
        // with nothing copied and length 0.
        if(s < 0 || data == null || s > data.length || s > this.data.length) {
            this.length = 0;
            return;
        }
        System.arraycopy(data, 0, this.data, 0, this.length);
        // 種別ごとのオフセット分を詰め、残りを0で埋める
        if(stream_type == 1) {
            if(type == ImageBufferFactory.TYPE_RECEIVE || type == ImageBufferFactory.TYPE_SEND) {
                int offset = TaskTypes.PAIR_TAGS[0];
                // Only the valid bytes after the offset are copied, the count is never negative,
                // and length shrinks to match.
                int remaining = Math.max(0, this.length - offset);
                System.arraycopy(this.data,
                        offset, this.data, 0, remaining);
                this.length = remaining;
            }
            // The fill runs for any frame type that has data, but only receive and send frames are
            // shifted first.
            Arrays.fill(this.data, this.length, this.data.length, (byte) 0);
        } else if(stream_type == 2) {
            if(type == ImageBufferFactory.TYPE_RECEIVE || type == ImageBufferFactory.TYPE_SEND) {
                int offset = TaskTypes.PAIR_TAGS[1];
                int remaining = Math.max(0, this.length - offset);
                System.arraycopy(this.data,
                        offset, this.data, 0, remaining);
                this.length = remaining;
                this.mode = mode;
            }
            Arrays.fill(this.data, this.length, this.data.length, (byte) 0);
        }
    }
}
