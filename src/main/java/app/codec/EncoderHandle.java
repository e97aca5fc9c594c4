/*
 * Wraps a mutable native encoder pointer as a WindowEvents implementation, and loads the "main"
 * library when the class initialises.
 */
package app.codec;

import app.stream.window.WindowEvents;

public class EncoderHandle implements WindowEvents {

    static {
        System.loadLibrary("main");
    }

    public long nativeHandle;

    public EncoderHandle(long encoderHandle) {
        this.nativeHandle = encoderHandle;
    }


}
