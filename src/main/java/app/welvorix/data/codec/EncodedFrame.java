/*
 * Base for a queued frame: a type code, the payload bytes and the byte count that decoders read
 * from offset 0.
 */
package app.welvorix.data.codec;

public abstract class EncodedFrame {

	public byte type;
    public byte[] data = null;
    public int length = 0;
    
    public EncodedFrame(byte type) {
        this.type = type;
    }

}
