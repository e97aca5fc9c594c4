/*
 * Factory that produces VoiceBuffer frames carrying its type; 1 (receive) and 10 (send) are the
 * types VoiceBuffer allocates storage for.
 */
package app.stream.codec;

import app.welvorix.data.codec.EncodedFrame;
import app.welvorix.data.codec.TargetFactory;

public class VoiceBufferFactory extends TargetFactory {

    public static final byte TYPE_RECEIVE = 1;
    public static final byte TYPE_SEND = 10;

    public VoiceBufferFactory(byte type) {
        super(type);
    }

    @Override
    public EncodedFrame createData() {
        return new VoiceBuffer(type);
    }
}
