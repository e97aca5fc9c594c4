package org.opencv.samples.facedetect;

public class DetectionBasedTracker
{
	public DetectionBasedTracker(){

	}

    static {
        // Loads the native library "main" when the class initialises. All native converters below
        // bind to it.
        System.loadLibrary("main");
    }
    
    /**
     * Array lengths are passed so native code knows the buffer sizes. A null array throws
     * NullPointerException here.
     */
    public static int convertI420ToARGB(byte[] i420, int[] argb, int width, int height){
    	return nativeConvertI420ToARGB(i420, i420.length, argb, argb.length, width, height);
    }
    
    /**
     * NV21 and NV12 differ only in chroma order (VU versus UV). Both are converted to planar I420.
     */
    public static int convertNV21ToI420(byte[] nv21, byte[] i420, int width, int height, int planeYByte, int planeUVByte, int halfHeight){
    	return nativeConvertNV21ToI420(nv21, nv21.length, i420, i420.length, width, height, planeYByte, planeUVByte, halfHeight);
    }

    public static int convertNV12ToI420(byte[] nv12, byte[] i420, int width, int height, int planeYByte, int planeUVByte, int halfHeight){
    	return nativeConvertNV12ToI420(nv12, nv12.length, i420, i420.length, width, height, planeYByte, planeUVByte, halfHeight);
    }

    /**
     * Rotates a camera NV21 frame by rotation degrees (0, 90, 180 or 270), crops its centre to the
     * destination's aspect ratio and scales it into planar I420 of dstWidth x dstHeight. Returns
     * the number of bytes written, or -1 if a buffer is too small.
     */
    public static int convertNV21ToScaledI420(byte[] nv21, byte[] i420, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int rotation){
    	return nativeConvertNV21ToScaledI420(nv21, nv21.length, i420, i420.length, srcWidth, srcHeight, dstWidth, dstHeight, rotation);
    }

    public static native int nativeConvertI420ToARGB( byte[] i420, int i420len, int[] argb, int argblen, int width, int height);

    public static native int nativeConvertNV21ToI420( byte[] nv21, int nv21len, byte[] i420, int i420len, int width, int height, int planeYByte, int planeUVByte, int halfHeight);

    public static native int nativeConvertNV12ToI420( byte[] nv12, int nv12len, byte[] i420, int i420len, int width, int height, int planeYByte, int planeUVByte, int halfHeight);

    public static native int nativeConvertNV21ToScaledI420( byte[] nv21, int nv21len, byte[] i420, int i420len, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int rotation);
}
