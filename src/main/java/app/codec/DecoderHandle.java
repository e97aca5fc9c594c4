/*
 * Holds an immutable native decoder pointer and loads the "main" library when the class
 * initialises.
 */
package app.codec;

public class DecoderHandle {

    static {
        System.loadLibrary("main");
    }

    public final long nativeHandle;

    public DecoderHandle(long decoderHandle) {
        this.nativeHandle = decoderHandle;
    }

}
