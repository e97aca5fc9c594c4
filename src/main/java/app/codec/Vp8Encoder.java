/*
 * Wraps a native VP8 encoder pointer and forwards each operation to PlatformWrapper. create
 * obtains the pointer for the given size and hardware choice. encode passes this pointer together
 * with an image's pointer and the caller's input and output buffers, and returns the native result
 * unchanged. dispose hands the pointer to the native release.
 */
package app.codec;

import com.veldevo.welvorix.android.PlatformWrapper;

public class Vp8Encoder {

    static {
        System.loadLibrary("main");
    }

    public long nativeHandle;

    public boolean disposed;

    public Vp8Encoder(long ptr){
        this.nativeHandle = ptr;
        this.disposed = false;
    }

    public static Vp8Encoder create(int width,int height,boolean useHardwareEncoder){
        return new Vp8Encoder(PlatformWrapper.createVp8Encoder(width,height,useHardwareEncoder));
    }

    public int encode(VpxImage image,byte[] yBuffer,
                       int bufferStartIndex, int bufferCopyLength, int flags,
                       byte[] outputBuffer, int defaultSize, long presentationTimeUs){
        return PlatformWrapper.vp8Encode(this.nativeHandle,image.nativeHandle,yBuffer,bufferStartIndex
                ,bufferCopyLength,flags,outputBuffer,defaultSize,presentationTimeUs);
    }

    public void dispose() {
        // Callers can read disposed to tell whether this handle has already been passed to
        // disposeVp8Encoder.
        this.disposed = true;
        PlatformWrapper.disposeVp8Encoder(this.nativeHandle);
    }

}
