/*
 * Placeholder image source with timestamp 0 and type -1, which applyChunks skips because the type
 * is negative.
 */
package app.stream.window;

public class EmptyImageSource implements ImageSource {
    @Override
    public long getTimestamp() {
        return 0;
    }
    @Override
    public byte getType() {
        return -1;
    }
}
