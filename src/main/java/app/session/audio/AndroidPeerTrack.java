/*
 * Plays one sender's decoded audio on its own thread, which takes PcmBuffers from the inherited
 * queue and writes them to an AudioTrack. trackFor keeps one streaming track and rebuilds it only
 * when a buffer's rate or channel count differs from the current one. start2, stop, releaseTrack
 * and trackFor synchronize on this object, which guards the track, its format fields and
 * playThread.
 */
package app.session.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.storage.Log;
import app.stream.codec.FrameQueue;
import app.stream.codec.PcmBuffer;

/**
 * Plays one sender's decoded audio: a thread takes the queued PCM buffers and writes them to an
 * AudioTrack in streaming mode. The buffers come from AudioVideoDecoder, which builds each
 * PcmBuffer with the sample rate in channels and the channel count in blockCount.
 */
public class AndroidPeerTrack extends FrameQueue {

    public final long senderId;
    public AudioTrack track = null;
    public int trackRate = 0;
    public int trackChannels = 0;
    public Thread playThread = null;

    public AndroidPeerTrack(long senderId) {
        super(System.currentTimeMillis());
        this.senderId = senderId;
    }

    /**
     * Starts the play thread unless it runs already.
     */
    @Override
    public synchronized void start2() {
        // A second call while the thread runs does nothing; after stop() has cleared playThread, a
        // new thread can be started.
        if (playThread != null) {
            return;
        }
        playThread = new Thread(new PlayTask(), "PeerTrack-" + senderId);
        playThread.start();
    }

    /**
     * Stops the play thread and drops the buffers not played yet.
     */
    @Override
    public synchronized void stop() {
        // Interrupting ends the loop: the thread sees the flag at the loop test or, if blocked in
        // take(), gets an InterruptedException. The track is kept; releaseTrack frees it.
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
        queue.clear();
    }

    public synchronized void releaseTrack() {
        if (track != null) {
            track.release();
            track = null;
        }
    }

    /**
     * Returns the current track when rate and channels match; otherwise releases it and opens a
     * new one already playing, so a format change switches tracks between two buffers.
     */
    public synchronized AudioTrack trackFor(int rate, int channels) {
        if (track != null && rate == trackRate && channels == trackChannels) {
            return track;
        }
        if (track != null) {
            track.release();
        }
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // At least 4096 bytes, which also covers a negative error code from getMinBufferSize.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT), 4096);
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, channelMask, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
        track.play();
        trackRate = rate;
        trackChannels = channels;
        return track;
    }

    public class PlayTask implements Runnable {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    PcmBuffer pcm = queue.take();
                    // A rate of zero or less falls back to 24000, and any channel count but 2
                    // plays as mono; channels 48000 with blockCount 2 gives a 48000 Hz stereo
                    // track.
                    int rate = pcm.channels > 0 ? pcm.channels : 24000;
                    int channels = pcm.blockCount == 2 ? 2 : 1;
                    AudioTrack out = trackFor(rate, channels);
                    // The length is clamped to the array size so a stated length beyond the
                    // samples array is not passed to write.
                    out.write(pcm.samples, 0, Math.min(pcm.length, pcm.samples.length));
                }
            } catch (InterruptedException e) {
                // stopped
            } catch (Exception e) {
                if (Log.isEnabled()) {
                    Log.warn("PeerTrack", "play failed: " + e);
                }
            }
        }
    }
}
