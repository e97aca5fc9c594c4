/*
 * Factory that produces ImageBuffer frames carrying its type; 2 (receive) and 6 (send) are the
 * types ImageBuffer allocates storage for and ImageStream sizes tiles for.
 */
package app.stream.window;

import app.welvorix.data.codec.EncodedFrame;
import app.welvorix.data.codec.TargetFactory;

public class ImageBufferFactory extends TargetFactory {

    public static final byte TYPE_RECEIVE = 2;
    public static final byte TYPE_SEND = 6;

    public ImageBufferFactory(byte type) {
        super(type);
    }

    @Override
    public EncodedFrame createData() {
        return new ImageBuffer(type);
    }
}
