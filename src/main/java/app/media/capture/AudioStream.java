/*
 * start spawns at most one thread running run, and stop sets the volatile flag and interrupts that
 * thread so a pending sleep ends at once. run owns everything it opens, the extractor, the decoder
 * and two native handles, and frees them all in its finally block. Its loop alternates between
 * feeding compressed samples to the decoder and draining decoded buffers. Each drained buffer is
 * averaged to mono, resampled, cut into frames that may span buffers, encoded, sent and paced
 * against the wall clock.
 */
package app.media.capture;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import app.storage.Log;

import com.veldevo.welvorix.android.PlatformWrapper;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Casts the sound of a movie file into the room: its audio track is decoded, mixed to mono,
 * resampled to 24 kHz, encoded in 20 ms frames like the microphone (CameraAudioCapture) and sent
 * through the room logic at playback speed, on a thread of its own.
 */
public class AudioStream implements Runnable {

    public static final int RATE = 24000;
    /**
     * 480 samples at 24000 Hz is 0.02 s, the 20 ms step the pacing below assumes.
     */
    public static final int FRAME = 480;

    public final Context context;
    public final Uri movieUri;
    public final RoomLogic logic;
    public Thread thread = null;
    /**
     * Never cleared, so once stop has run, any later run leaves its loop at once.
     */
    public volatile boolean stopped = false;

    public AudioStream(Context context, Uri movieUri, RoomLogic logic) {
        this.context = context;
        this.movieUri = movieUri;
        this.logic = logic;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this, "AudioStream");
        thread.start();
    }

    public synchronized void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void run() {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        long encoder = 0;
        long resampler = 0;
        try {
            extractor.setDataSource(context, movieUri, null);
            MediaFormat format = null;
            // Only the first track whose MIME type starts with audio/ is used.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                if (Log.isEnabled()) Log.log("AudioStream", "no audio track in " + movieUri);
                return;
            }
            // Read once from the track format; a later decoder format change is not picked up.
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            encoder = PlatformWrapper.createOpusEncoderWithParams(RATE, 1);
            resampler = PlatformWrapper.createSpeexResampler(1, rate, RATE);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            short[] frame = new short[FRAME];
            int framed = 0;
            byte[] encoded = new byte[FRAME];
            boolean inputDone = false;
            boolean outputDone = false;
            long startedAt = System.currentTimeMillis();
            long framesSent = 0;
            while (!stopped && !outputDone) {
                if (!inputDone) {
                    // Timeouts are in microseconds, so each dequeue waits at most 10 ms.
                    int in = decoder.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        // A negative size means no samples remain; an empty buffer flagged end of
                        // stream lets the decoder flush.
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, 10000);
                // Negative results are status codes such as try-again or format changed; the loop
                // just goes back to feeding input.
                if (out < 0) {
                    continue;
                }
                // The end-of-stream buffer may still carry samples, so it is processed before the
                // loop ends.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
                ByteBuffer pcmBytes = decoder.getOutputBuffer(out);
                short[] mono = new short[0];
                if (pcmBytes != null && info.size > 0) {
                    pcmBytes.position(info.offset);
                    pcmBytes.limit(info.offset + info.size);
                    // Read as little-endian 16-bit samples; each group of channels is averaged, so
                    // stereo 1000 and -200 give 400.
                    ShortBuffer pcm = pcmBytes.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    mono = new short[pcm.remaining() / Math.max(1, channels)];
                    for (int i = 0; i < mono.length; i++) {
                        int sum = 0;
                        for (int c = 0; c < channels; c++) {
                            sum += pcm.get(i * channels + c);
                        }
                        mono[i] = (short) (sum / Math.max(1, channels));
                    }
                }
                decoder.releaseOutputBuffer(out, false);

                // One spare sample covers rounding: 1024 samples at 48000 Hz give 1024 * 24000 /
                // 48000 + 1 = 513.
                short[] resampled = new short[(int) ((long) mono.length * RATE / rate) + 1];
                int[] lengths = {mono.length, resampled.length};
                // lengths holds the input and output counts; samples go on only when the call
                // returns zero, and lengths[1] is then read as the number of samples produced.
                if (mono.length > 0 && PlatformWrapper.processIntSpeexResampler(resampler, 0, mono, resampled, lengths) == 0) {
                    for (int i = 0; i < lengths[1] && !stopped; i++) {
                        // framed carries over between decoder buffers; a partial frame left at end
                        // of stream is never encoded.
                        frame[framed++] = resampled[i];
                        if (framed < FRAME) {
                            continue;
                        }
                        framed = 0;
                        int sz = PlatformWrapper.opusEncode(encoder, frame, FRAME, encoded, encoded.length);
                        // Results of one byte or less, including any negative value, are not sent.
                        if (sz > 1) {
                            logic.sendAudioPacket(encoded, sz, false);
                        }
                        // paced like a live source: one 20 ms frame per 20 ms
                        framesSent++;
                        // Frame n is due at startedAt + n * 20 ms. If frame 50 is sent 940 ms in,
                        // the thread sleeps 60 ms; when behind, it sends without sleeping until it
                        // catches up.
                        long due = startedAt + framesSent * 20 - System.currentTimeMillis();
                        if (due > 0) {
                            Thread.sleep(due);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (decoder != null) {
                try {
                    // Wrapped so an exception from stop cannot skip release and the rest of the
                    // cleanup.
                    decoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                decoder.release();
            }
            extractor.release();
            if (encoder != 0) {
                PlatformWrapper.disposeOpusEncoder(encoder);
            }
            if (resampler != 0) {
                PlatformWrapper.disposeSpeexResampler(resampler);
            }
            if (Log.isEnabled()) Log.log("AudioStream", "movie audio finished: " + movieUri);
        }
    }
}
