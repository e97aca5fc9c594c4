/*
 * Decodes incoming media for one sender on a background thread. submitData wraps each payload in a
 * frame from the factory for its type code, queues it and starts the thread when none is running.
 * DecodeTask drains the queue in batches. It decodes video with a lazily created native VP8
 * decoder and sends it to the layout manager, and decodes audio with a native Opus decoder and
 * sends it to CameraAudioCapture. The normal and hero streams share both native decoders, which
 * vp8Lock and opusLock guard, and release takes the same locks before disposing them.
 */
package app.welvorix.data.codec;

import app.stream.codec.BufferSink;
import app.stream.codec.PcmBuffer;
import app.stream.codec.SampleBuffer;
import app.stream.codec.VoiceBuffer;
import app.stream.codec.VoiceBufferFactory;
import app.stream.window.ImageBuffer;
import app.stream.window.ImageBufferFactory;
import app.stream.window.ImageStream;
import app.stream.window.ImageTypeState;
import app.stream.window.WindowEvents;
import app.storage.Log;
import app.media.capture.CameraAudioCapture;
import app.media.capture.PeerManager;
import app.codec.EncoderHandle;
import app.codec.Vp8Params;
import app.util.AppUtils;

import com.veldevo.welvorix.android.PlatformWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.opencv.samples.facedetect.DetectionBasedTracker;

import task.runner.model.PacketHeader;

public abstract class AudioVideoDecoder {

	/**
	 * Holds at most 100 frames; when it is full, submitData blocks in put until the decode thread
	 * drains it.
	 */
	public final BlockingQueue<EncodedFrame> queue = new ArrayBlockingQueue<EncodedFrame>(100);

	/**
	 * Supplies the senderId and type copied into each decoded ImageStream, read under its own
	 * lock.
	 */
	public final ImageTypeState videoConfig;
	public final ImageTypeState heroVideoConfig;
    public final SampleBuffer audioState;

	/**
	 * One factory for each type code that submitData accepts; each is locked on itself while it
	 * creates a frame.
	 */
	public final TargetFactory videoFactory;
	public final TargetFactory heroVideoFactory;
    public final TargetFactory audioFactory;
	public final TargetFactory heroAudioFactory;

    /**
     * Created on the first video frame and shared by the normal and hero video streams; it is read
     * and replaced under vp8Lock.
     */
    public WindowEvents vp8Decoder;
    public final Object vp8Lock = new Object();

    /**
     * Holds the native Opus decoder handle. It is created on the first audio frame and rebuilt
     * when the format changes, all under opusLock.
     */
    public BufferSink opusEncoder;
    public final Object opusLock = new Object();

    public final Object decoderLock = new Object();
    /**
     * Non-null while a decode thread is running; start and stop read and write it under
     * decoderLock.
     */
    public Thread decoderThread = null;

    public long senderId;
    public PeerManager sink;
    
    /* データ種別: 1 = 音声, 2 = 映像, 6 = ヒーロー映像, 10 = ヒーロー音声 */
    public AudioVideoDecoder(PeerManager pm, long senderId) {
    	this.sink = pm;
        this.senderId = senderId;
        this.videoConfig = new ImageTypeState(senderId, (byte) 2);
        this.heroVideoConfig = new ImageTypeState(senderId, (byte) 6);
        this.audioState = new SampleBuffer(senderId);
        this.videoFactory = new ImageBufferFactory((byte) 2);
        this.heroVideoFactory = new ImageBufferFactory((byte) 6);
		this.audioFactory = new VoiceBufferFactory((byte) 1);
		this.heroAudioFactory = new VoiceBufferFactory((byte) 10);
    }

	/**
	 * Wraps one payload in a frame for its type code, queues it and makes sure the decode thread
	 * runs. An unknown type, or a null frame from the factory, returns early without starting the
	 * thread.
	 */
	public void submitData(byte type, int timestamp, byte[] data, final PacketHeader ph) {
		EncodedFrame frame = null;
		try {
			switch (type) {
				case 1:
					synchronized(this.audioFactory) {
						frame = this.audioFactory.createData();
					}
					if (frame == null) {
						if (Log.isEnabled()) {
							Log.debug("Decoder",
									"setDecodeData: " +
										"audioTargetFactory.createData failure. return.");
						}
						return;
					}
					((VoiceBuffer) frame).write(timestamp, data, ph.kind, ph.length, ph.count);
					break;
				case 2:
					synchronized(this.videoFactory) {
						frame = this.videoFactory.createData();
					}
					if (frame == null) {
						if (Log.isEnabled()) {
							Log.debug("Decoder",
									"setDecodeData: " +
										"videoTargetFactory.createData failure. return.");
						}
						return;
					}
					((ImageBuffer) frame).write(timestamp, data, ph.kind, ph.flags, ph.mode, ph.status);
					break;
				case 6:
					synchronized(this.heroVideoFactory) {
						frame = this.heroVideoFactory.createData();
					}
					if (frame == null) {
						if (Log.isEnabled()) {
							Log.debug("Decoder",
									"setDecodeData: " +
										"heroVideoTargetFactory.createData failure. return.");
						}
						return;
					}
					((ImageBuffer) frame).write(timestamp, data, ph.kind, ph.flags, ph.mode, ph.status);
					break;
				case 10:
					synchronized(this.heroAudioFactory) {
						frame = this.heroAudioFactory.createData();
					}
					if (frame == null) {
						if (Log.isEnabled()) {
							Log.debug("Decoder",
									"setDecodeData: " +
										"heroAudioTargetFactory.createData failure. return.");
						}
						return;
					}
					((VoiceBuffer) frame).write(timestamp, data, ph.kind, ph.length, ph.count);
					break;
				default:
					if (Log.isEnabled()) {
						Log.debug("Decoder",
								"setDecodeData: unknown dataType(" + type + ")");
					}
					return;
			}
			// offer is tried first so the common case doesn't block. put then waits for space, and
			// an interrupt while waiting drops the frame.
			if (!this.queue.offer(frame)) {
				if (Log.isEnabled()) {
					Log.debug("Decoder",
							"setDecodeData: offer failure... -> to put");
				}
				this.queue.put(frame);
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Reached after queuing and also after a caught interrupt. Repeated calls are cheap
		// because startDecoderThread returns at once when a thread already exists.
		startDecoderThread();
	}

	public final void startDecoderThread() {
		synchronized (this.decoderLock) {
			if (this.decoderThread != null) {
				return;
			}
			this.decoderThread = new Thread(new DecodeTask(), "DecoderThread");
			this.decoderThread.start();
		}
	}

	public void stopDecoderThread() {
		synchronized (this.decoderLock) {
			if (this.decoderThread == null) {
				return;
			}
			// The interrupt makes the thread's next take throw, which ends run. Clearing the field
			// lets a later submitData start a fresh thread, which picks up any frames still
			// queued.
			this.decoderThread.interrupt();
			this.decoderThread = null;
		}
	}
	
	public void release() {
		// Each native decoder is disposed under the lock the decode thread holds while using it,
		// so it isn't freed mid-decode. A later frame recreates it because the decode path checks
		// for null.
		synchronized (this.opusLock) {
	        if (this.opusEncoder != null) {
	            PlatformWrapper.disposeOpusDecoder(((Vp8Params) this.opusEncoder).nativeHandle);
	            this.opusEncoder = null;
	        }
		}

		synchronized (this.vp8Lock) {
			if (this.vp8Decoder != null) {
				PlatformWrapper.disposeVp8Decoder(((EncoderHandle) this.vp8Decoder).nativeHandle);
				this.vp8Decoder = null;
			}
		}
	}

    public class DecodeTask implements Runnable {

		@Override
		public void run() {
			if (Log.isEnabled()) {
				Log.log("Decoder", AppUtils.newBuilderWith("DecodeTask start. senderId:").append(senderId).toString());
			}
	    	List<EncodedFrame> encodedList = new ArrayList<EncodedFrame>();
	    	// drainAndDecode returns false only when interrupted, which ends the loop and the
	    	// thread.
	    	while (drainAndDecode(encodedList)) { }
			if (Log.isEnabled()) {
				Log.log("Decoder", AppUtils.newBuilderWith("DecodeTask stop. senderId:").append(senderId).toString());
			}
		}

		public final boolean drainAndDecode(List<EncodedFrame> encodedList) {
			try {
				// Blocks until at least one frame arrives, then drainTo moves everything else
				// already queued so a burst is decoded in one pass.
				encodedList.add(queue.take());  /* Blocking */
				queue.drainTo(encodedList);
			}
			catch (InterruptedException e) {
				return false;
			}
			
			for (EncodedFrame frame : encodedList) {
				switch (frame.type) {
					case 2:
					case 6:
						synchronized (vp8Lock) {
							if (vp8Decoder == null) {
								vp8Decoder = new EncoderHandle(PlatformWrapper.createVp8Decoder());
							}
						}
						final ImageStream field;
						if (frame.type == 2) {
							synchronized (videoConfig) {
								field = new ImageStream(videoConfig.senderId, videoConfig.type);
							}
						}
						else {
							synchronized (heroVideoConfig) {
								field = new ImageStream(heroVideoConfig.senderId, heroVideoConfig.type);
							}
						}
						// Stays -1 if release cleared the decoder between the creation block and
						// this one, so the frame is reported as incomplete.
						int len = -1;
						synchronized (vp8Lock) {
							if (vp8Decoder != null) {
								len = PlatformWrapper.vp8Decode(
										((EncoderHandle) vp8Decoder).nativeHandle,
										frame.data,
										0,
										frame.length,
										field.tileData,
										0);
							}
						}

						// On success, convertI420ToARGB runs on the decoded tileData using the
						// field's tile index and size.
						boolean complete = len > 0;
						if (complete) {
							DetectionBasedTracker.convertI420ToARGB(field.tileData, field.tileIndex, field.tileWidth, field.tileHeight);
						}
						field.senderId = senderId;
						field.complete = complete;
						if (len > 0) {
							field.format = ((ImageBuffer)frame).mode;  /* Setup image format */
						}
						// The field is delivered even when decoding failed, with complete false
						// and format left unset.
						sink.layoutManager.handleSource(field);
						
						// Only negative results are logged; a zero length is neither complete nor
						// logged.
						if (len < 0) {
							if (Log.isEnabled()) {
								AppUtils.logBuilderInt(AppUtils.newBuilderIntStr("vp8 decode err: ", len, " len:"), frame.length, "Decoder");
							}
						}
						break;
					case 1:
					case 10:
						int sampleRate, channel;
						VoiceBuffer voiceFrame = (VoiceBuffer) frame;
						sampleRate = voiceFrame.sampleRate;
						channel = voiceFrame.channelCount;
						synchronized (opusLock) {
							if (opusEncoder == null) {
								opusEncoder = new Vp8Params(PlatformWrapper.createOpusDecoderWithParams(sampleRate, channel), sampleRate, channel);
								if (Log.isEnabled()) {
									Log.log("Decoder", "create opusDecoder!");
								}
							}
							else {
								Vp8Params opus = (Vp8Params) opusEncoder;
								// The handle's bitrate and threadCount are compared with the
								// frame's sample rate and channel count. For example, 48000 Hz
								// with 2 channels arriving after 16000 Hz with 1 channel disposes
								// the decoder and rebuilds it.
								boolean sampleRateEqual = opus.bitrate == sampleRate;
								boolean channelEqual = opus.threadCount == channel;
								if (!(sampleRateEqual && channelEqual)) {
									PlatformWrapper.disposeOpusDecoder(((Vp8Params) opusEncoder).nativeHandle);
									opusEncoder = new Vp8Params(PlatformWrapper.createOpusDecoderWithParams(sampleRate, channel), sampleRate, channel);
	
									if (Log.isEnabled()) {
										Log.log("Decoder", "recreate opusDecoder!");
									}
								}
							}
						}
						final PcmBuffer outField;
						synchronized(audioState) {
							outField = new PcmBuffer(audioState.senderId, sampleRate, channel);
						}
						// Reuses len, which is declared in the video case and stays in scope for
						// the whole switch; -1 marks that no decoder was available.
						len = -1;
						synchronized (opusLock) {
							if (opusEncoder != null) {
								len = PlatformWrapper.opusDecode(
										((Vp8Params) opusEncoder).nativeHandle,
										frame.data,
										0,
										frame.length,
										outField.samples,
										0);
							}
						}
						outField.length = outField.samples.length;
						// Only packets that decoded successfully reach CameraAudioCapture;
						// failures are logged and dropped.
						if (len > 0) {
                            CameraAudioCapture.INSTANCE.addPacket(outField);
						}
						else {
							if (Log.isEnabled()) {
								Log.log("Decoder", "opus decode err:" + len);
							}
						}
						break;
				}
			}
			// Cleared so the same list can hold the next batch.
			encodedList.clear();
			return true;
		}
    	
    }

}
