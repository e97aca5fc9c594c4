/*
 * Abstract base holding a bounded queue of PCM buffers and a start time; subclasses supply start2
 * and stop.
 */
package app.stream.codec;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

// 音声非圧縮データのキュー
public abstract class FrameQueue {
    /**
     * Capacity is 100: put blocks and offer returns false once 100 buffers are waiting.
     */
    public final BlockingQueue<PcmBuffer> queue
            = new ArrayBlockingQueue<PcmBuffer>(100);
    public long startTime;

    public FrameQueue(long startTime) {
        this.startTime = startTime;
    }

    public abstract void start2();

    public abstract void stop();
}
