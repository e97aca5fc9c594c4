/*
 * Holds a native image pointer; create asks PlatformWrapper for a new one, and Vp8Encoder.encode
 * passes it along.
 */
package app.codec;

import com.veldevo.welvorix.android.PlatformWrapper;

public class VpxImage {

    static {
        System.loadLibrary("main");
    }

    public long nativeHandle;

    public VpxImage(long ptr) { this.nativeHandle = ptr;}

    public static  VpxImage create(){
        return new VpxImage(PlatformWrapper.createVpxImage());
    };
}
