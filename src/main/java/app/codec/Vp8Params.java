/*
 * Bundles a native pointer with a bitrate and a thread count as a BufferSink; the constructor
 * always overwrites the 24000 and 1 defaults.
 */
package app.codec;

import app.stream.codec.BufferSink;

public class Vp8Params implements BufferSink{

    static {
        System.loadLibrary("main");
    }

    public long nativeHandle;
    public int bitrate = 24000;
    public int threadCount = 1;

    public Vp8Params(long nativeHandle,int minimumBitrate,int threadCount) {
        this.nativeHandle = nativeHandle;
        this.bitrate = minimumBitrate;
        this.threadCount = threadCount;
    }


}
