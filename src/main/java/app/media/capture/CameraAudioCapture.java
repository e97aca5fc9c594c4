/*
 * Captures camera preview frames and microphone audio, encodes them to VP8 video and Opus audio,
 * and hands the packets to the current RoomLogic for sending. Camera start, stop and switch
 * requests are posted to a dedicated handler thread, and the caller blocks on that thread's
 * monitor until notified. Each preview frame goes from onPreviewFrame to an I420ConvertRunner on a
 * pooled executor for NV21-to-I420 scaling and rotation, then to a VideoEncodeRunner on a
 * single-thread executor. A ring of semaphores keeps encodes in capture order while conversions
 * overlap. Audio runs on its own thread started by startRecording, and byte arrays for frames and
 * packets are recycled through synchronized free-lists.
 */
package app.media.capture;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.HandlerThread;

import app.codec.DecoderHandle;
import app.codec.Vp8Encoder;
import app.codec.VpxImage;
import app.welvorix.TaskTypes;
import app.welvorix.callback.WelvorixLogic;
import app.room.handlers.CameraSwitchHost;
import app.room.handlers.RoomPostRunnable;
import app.session.audio.AndroidPeerTrack;
import app.storage.Log;
import app.stream.codec.FrameQueue;
import app.util.AppUtils;

import com.veldevo.welvorix.android.PlatformWrapper;
import com.veldevo.welvorix.core.av.Media;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import org.opencv.samples.facedetect.DetectionBasedTracker;

/**
 * Used as a process-wide singleton through INSTANCE. The static runner classes reach all shared
 * state through it, and synchronizing on INSTANCE uses the same monitor as this class's
 * synchronized methods.
 */
public class CameraAudioCapture extends Media implements Camera.PreviewCallback {

  public static final CameraAudioCapture INSTANCE = new CameraAudioCapture();

  /**
   * Number of camera callback buffers, convert runners, encode runners and ordering semaphores, so
   * at most this many preview frames are in flight at once.
   */
  public static final int MAX_FRAME_COUNT = 3;
  public static final int MAX_OBJECT_COUNT = (MAX_FRAME_COUNT * 3);

  /**
   * Encode size while muted is true; the pooled I420Buffer arrays are sized for it.
   */
  private static final int I420FRAME_WIDTH = 448;
  private static final int I420FRAME_HEIGHT = 252;
  private static final int I420FRAME_SIZE = (I420FRAME_WIDTH * I420FRAME_HEIGHT) * 3 / 2;
  /**
   * Encode size while muted is false.
   */
  private static final int CAMERA_FRAME_WIDTH = 192;
  private static final int CAMERA_FRAME_HEIGHT = 192;
  private static final int PACKET_BUFFER_SIZE = 160000;

  /**
   * One per frame slot. configureCameraPreview rebuilds them with a single permit on slot 0, so
   * slots take turns queuing their encode in order 0, 1, 2, 0, ...
   */
  public final Semaphore[] semaphores = new Semaphore[MAX_FRAME_COUNT];

  /**
   * Conversions of different frames may run in parallel here, but no more than MAX_FRAME_COUNT at
   * once because only that many convert runners exist.
   */
  public final ExecutorService convertExecutor = Executors.newCachedThreadPool();
  /**
   * Bounded to MAX_FRAME_COUNT: take blocks the preview callback while all runners are busy, and
   * offer refuses a runner beyond the bound.
   */
  public final BlockingDeque<I420ConvertRunner> freeConvertRunners = new LinkedBlockingDeque<I420ConvertRunner>(MAX_FRAME_COUNT);

  /**
   * A single thread runs encodes one at a time, in the order the semaphore ring submits them.
   */
  public final ExecutorService videoExecutor = Executors.newSingleThreadExecutor();
  public final BlockingDeque<VideoEncodeRunner> freeVideoEncodeRunners = new LinkedBlockingDeque<VideoEncodeRunner>(MAX_FRAME_COUNT);

  /**
   * ArrayDeque capacities are only initial sizes; these pools grow on demand, so offer keeps every
   * recycled object.
   */
  public final Deque<I420Buffer> freeI420Buffers = new ArrayDeque<I420Buffer>(MAX_OBJECT_COUNT);
  public final Deque<YuvFrame> freeYuvFrames = new ArrayDeque<YuvFrame>(MAX_OBJECT_COUNT);
  public final Deque<PacketBuffer> freePacketBuffers = new ArrayDeque<PacketBuffer>(MAX_OBJECT_COUNT);

  public int cameraId = -1;// camera index
  public int cameraCount = -1;// camera count
  public int cameraFacing = -1;// camera facing back or front
  public int cameraOrientation = 0;// camera orientation

  /**
   * Maps each convert runner to its slot in the semaphore ring.
   */
  public final Map<I420ConvertRunner, Integer> runnerIndexMap = new HashMap<I420ConvertRunner, Integer>();

  public boolean cameraCounted = false;
  public SurfaceTexture surfTexture = null;
  public final Object encodeLock = new Object();
  public Vp8Encoder videoEncoder;
  public VpxImage vpxImage;

  /**
   * Started in its own constructor, so its handler is ready as soon as the singleton is built.
   */
  public final CameraHandlerThread cameraThread = new CameraHandlerThread();
  public Camera camera = null;
  public Camera.Size previewSize;
  public final Object audioLock = new Object();
  public AudioRecord audioRecord;
  public AcousticEchoCanceler acousticEchoCanceler;
  public NoiseSuppressor noiseSuppressor;
  public AutomaticGainControl automaticGainControl;
  /**
   * 480 samples at 24000 Hz mono is one 20 ms block, the unit read and Opus-encoded on each loop
   * pass.
   */
  public short[] audioBuffer = new short[480];
  /**
   * Byte size passed to AudioRecord: the platform minimum for 24 kHz mono 16-bit PCM, but not
   * below 4096.
   */
  public final int audioBufferSize = Math.max(AudioRecord.getMinBufferSize(24000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
  public Runnable audioRecordTask;
  public boolean recording = false;
  public final Object encoderLock = new Object();
  public DecoderHandle opusEncoder;
  /**
   * Encode dimensions, which differ from the camera's own preview size held in previewSize.
   */
  public int previewWidth;
  public int previewHeight;
  public int displayRotation = 0;
  /**
   * When zero, displayRotation is left out of the frame orientation computed in onPreviewFrame.
   */
  public int useDisplayRotation = 0;
  public boolean useExternalMic = true;

  public void recycleI420Buffer(I420Buffer buffer) {
    synchronized (freeI420Buffers) {
      freeI420Buffers.offer(buffer);
    }
  }

  /**
   * Runs under the same monitor as stopCameraCore, so a buffer is never handed to a camera that
   * was already released and nulled.
   */
  public final void returnCallbackBuffer(byte[] buffer) {
    synchronized (this) {
      if (camera != null) {
        camera.addCallbackBuffer(buffer);
      }
    }
  }

  public static class CameraHandlerThread extends HandlerThread {
    public Handler handler = null;

    public CameraHandlerThread() {
      super("CameraHandlerThread");
      // getLooper blocks until the started thread has prepared its looper, so the handler below is
      // bound to that thread.
      this.start();
      handler = new Handler(this.getLooper());
    }

    /**
     * Synchronized because notify needs this monitor; it cannot run until a caller blocked in wait
     * has released the monitor, so the wake-up is not lost.
     */
    public synchronized void wakeWaiter() {
      // Ensure wake-up
      this.notify();
    }
  }

  public void changeOrientation() {
    if (Log.isEnabled()) Log.warn("AndroidMedia", "changeOrientation");
    // The task is posted while holding cameraThread's monitor, and wait releases it, so a notify
    // from the camera thread cannot arrive before this call starts waiting. An interrupt ends the
    // wait early and is swallowed.
    synchronized (cameraThread) {
      cameraThread.handler.post(new CleanupTask(cameraThread));
      try {
        cameraThread.wait();
      } catch (InterruptedException ie) {
      }
    }
  }

  /**
   * Reapplies displayRotation and rereads the facing and sensor orientation used to rotate frames.
   */
  public final synchronized void updateDisplayOrientation() {
    if (camera != null) {
      camera.setDisplayOrientation(displayRotation);
      setCameraFacing2();
    }
  }

  /**
   * Keeps sizes at least 448 in both dimensions and returns the one with the smallest width; on a
   * tie the first listed wins. Example: 320x240, 640x480 and 1280x720 give 640x480. Returns null
   * for a null list or when nothing qualifies, and configureCameraPreview then stops before any
   * setup.
   */
  public final Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes) {

    if (sizes == null) {
      return null;
    }

    Camera.Size optimalSize = null;

    ArrayList<Camera.Size> candidates = new ArrayList<Camera.Size>();
    for (Camera.Size s : sizes) {
      if (s.width >= 448 && s.height >= 448) {
        candidates.add(s);
      }
    }

    for (Camera.Size s : candidates) {
      if (optimalSize == null || s.width < optimalSize.width) {
        optimalSize = s;
      }
    }

    if (optimalSize != null && Log.isEnabled()) {
      AppUtils.logBuilderInt(AppUtils.newBuilderWith("getOptimalPreviewSize: ")
        .append(optimalSize.width).append(" * "), optimalSize.height, "AndroidMedia");
    }

    return optimalSize;
  }

  /**
   * Reuses a pooled buffer if one is free and otherwise allocates a new one; the pool lock is held
   * only for the poll.
   */
  public I420Buffer obtainI420Buffer() {
    I420Buffer buffer = null;
    synchronized (freeI420Buffers) {
      buffer = freeI420Buffers.poll();
    }
    if (buffer == null) {
      buffer = new I420Buffer();
    }
    return buffer;
  }

  public PacketBuffer obtainPacketBuffer() {
    PacketBuffer buffer = null;
    synchronized (freePacketBuffers) {
      buffer = freePacketBuffers.poll();
    }
    if (buffer == null) {
      buffer = new PacketBuffer();
    }
    return buffer;
  }

  /**
   * Clearing the callback and stopping preview halts new frames before the camera is released.
   * With all false the encoder and image survive, so a camera toggle keeps encoding at the same
   * size.
   */
  public final synchronized void stopCameraCore(boolean all) {

    if (camera != null) {
      if (Log.isEnabled()) Log.warn("AndroidMedia", "stopCameraCore start");
      camera.setPreviewCallback(null);
      camera.stopPreview();
      if (all) {
        synchronized (encodeLock) {
          if (videoEncoder != null) {
            videoEncoder.dispose();
            videoEncoder = null;
          }
          if (vpxImage != null) {
            PlatformWrapper.disposeVpxImage(vpxImage.nativeHandle);
            vpxImage = null;
          }
        }
      }

      // setCameraFacing2 sets this again when the next camera is configured.
      cameraFacing = -1;
      camera.release();
      camera = null;
      if (Log.isEnabled()) Log.warn("AndroidMedia", "stopCameraCore end");
    }
  }

  /**
   * Clears paused so RecordRunnable reads again, then rebuilds the recorder.
   */
  public void resumeRecording() {
    paused = false;
    initRecorder();
  }

  /**
   * Starts by tearing everything down, including peer tracks and any running record loop, so this
   * is also a full reset. The Opus encoder is 24000 Hz mono to match the AudioRecord below.
   */
  public void initRecorder() {

    releaseResources();

    synchronized (encoderLock) {
      opusEncoder = new DecoderHandle(PlatformWrapper.createOpusEncoderWithParams(24000, 1));
    }

    synchronized (audioLock) {
      if (Log.isEnabled()) Log.log("AndroidMedia", "initRecorder useExternalMic:" + useExternalMic);
      // Uses MIC when useExternalMic is true and CAMCORDER otherwise, with a buffer of
      // audioBufferSize bytes.
      audioRecord = new AudioRecord(useExternalMic ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER, 24000,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize);
      // Each effect is attached only if the platform reports it available, and create may still
      // return null, hence the second check.
      if (AcousticEchoCanceler.isAvailable()) {
        acousticEchoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
        if (acousticEchoCanceler != null) {
          acousticEchoCanceler.setEnabled(true);
        }
      }

      if (NoiseSuppressor.isAvailable()) {
        noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
        if (noiseSuppressor != null) {
          noiseSuppressor.setEnabled(true);
        }
      }

      if (AutomaticGainControl.isAvailable()) {
        automaticGainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
        if (automaticGainControl != null) {
          automaticGainControl.setEnabled(true);
        }
      }
    }
  }

  public void releaseResources() {

    // Stops and releases every peer track and empties the map before the audio teardown.
    synchronized (peerTracks) {
      for (final FrameQueue track : peerTracks.values()) {
        AndroidPeerTrack aptrack = (AndroidPeerTrack) track;
        aptrack.stop();
        aptrack.releaseTrack();
      }
      peerTracks.clear();
    }

    releaseAudioResources();
    stopRecording();
  }

  public void releaseAudioResources() {

    // Encoder and recorder are released under the same locks RecordRunnable takes, so the loop
    // sees null and skips its pass instead of using a released object.
    synchronized (encoderLock) {
      if (opusEncoder != null) {
        PlatformWrapper.disposeOpusEncoder(opusEncoder.nativeHandle);
        opusEncoder = null;
      }
    }

    synchronized (audioLock) {
      if (acousticEchoCanceler != null) {
        acousticEchoCanceler.release();
        acousticEchoCanceler = null;
      }
      if (noiseSuppressor != null) {
        noiseSuppressor.release();
        noiseSuppressor = null;
      }
      if (automaticGainControl != null) {
        automaticGainControl.release();
        automaticGainControl = null;
      }
      if (audioRecord != null) {
        // stop can throw when the recorder was never started; the error is printed and release
        // still runs.
        try {
          audioRecord.stop();
        } catch (Exception e) {
          e.printStackTrace();
        }
        audioRecord.release();
        audioRecord = null;
      }
    }
  }

  /**
   * Does nothing without an open camera or a chosen cameraId.
   */
  public synchronized void setCameraFacing2() {
    if (Log.isEnabled()) Log.debug("AndroidMedia", "setCameraFacing");

    if (camera == null) return;
    if (cameraId < 0) return;

    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, cameraInfo);

    if (Log.isEnabled()) Log.warn("AndroidMedia", ("setCameraFacing() mFacing:" + cameraInfo.facing + " orientation:" + cameraInfo.orientation));

    cameraFacing = cameraInfo.facing;// front: 1 back: 0
    cameraOrientation = cameraInfo.orientation;
  }

  /**
   * Expects an open camera. Picks the preview size and fps range, sets NV21 output, then rebuilds
   * the callback buffers, the convert and encode runners and the semaphore ring for that size.
   */
  public final synchronized void configureCameraPreview() {
    if (Log.isEnabled()) Log.debug("AndroidMedia", "setPreviewCallback");

    if (camera == null) return;

    camera.setDisplayOrientation(displayRotation);

    Camera.Parameters parameters = camera.getParameters();

    List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

    if (Log.isEnabled()) {
      for (Camera.Size size : sizes) {
        Log.log("AndroidMedia", "PreviewSize: " + size.width + " * " + size.height);
      }
    }

    Camera.Size sz = getOptimalPreviewSize(sizes);
    if (sz == null) {
      return;
    }

    parameters.setPreviewSize(sz.width, sz.height);
    parameters.setPictureSize(sz.width, sz.height);

    List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
    if (Log.isEnabled()) {
      for (int i = 0; i < fpsRanges.size(); i++) {
        Log.log("AndroidMedia", "SupportedPreviewFpsRange[" + i + "]: " + fpsRanges.get(i)[0] + " - " + fpsRanges.get(i)[1]);
      }
    }

    // Camera fps ranges are scaled by 1000, so this takes the first range reaching at least 15
    // fps. If none does, spec stays 0 and the first range is used.
    int spec = 0;
    for (int i = 0; i < fpsRanges.size(); i++) {
      if (fpsRanges.get(i)[1] >= 15000) {
        spec = i;
        break;
      }
    }

    if (Log.isEnabled()) {
      Log.log("AndroidMedia", "SupportedPreviewFpsRange apply: " + fpsRanges.get(spec)[0] + " - " + fpsRanges.get(spec)[1]);
    }
    parameters.setPreviewFpsRange(fpsRanges.get(spec)[0], fpsRanges.get(spec)[1]);

    parameters.setPreviewFormat(ImageFormat.NV21);

    setCameraFacing2();

    camera.setParameters(parameters);

    previewSize = camera.getParameters().getPreviewSize();

    // NV21 uses 12 bits per pixel, so each callback buffer is 1.5 bytes per pixel: 640x480 gives
    // 460800 bytes.
    int frameSize = (int) ((ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8.0) * (previewSize.width * previewSize.height));

    // resize encoded video frame size
    if (muted) {
      previewWidth = I420FRAME_WIDTH;
      previewHeight = I420FRAME_HEIGHT;
    }
    else {
      previewWidth = CAMERA_FRAME_WIDTH;
      previewHeight = CAMERA_FRAME_HEIGHT;
    }

    // Runners and buffers are rebuilt for the new preview frame size. Runners still in flight
    // from the earlier camera find the deques full when they finish and are dropped there (offer,
    // not put); the runnerIndexMap keeps their entries for that last lookup.
    freeConvertRunners.clear();
    freeVideoEncodeRunners.clear();

    // Each slot gets one callback buffer, one convert runner mapped to the slot, its semaphore and
    // one encode runner; only slot 0 starts with a permit.
    for (int i = 0; i < MAX_FRAME_COUNT; i++) {
      byte[] buffer = new byte[frameSize];// callback
      I420ConvertRunner runner = new I420ConvertRunner();
      camera.addCallbackBuffer(buffer);
      freeConvertRunners.add(runner);
      runnerIndexMap.put(runner, i);
      semaphores[i] = new Semaphore((i == 0 ? 1 : 0));
      freeVideoEncodeRunners.add(new VideoEncodeRunner());
    }

    // In with-buffer mode, frames arrive only in buffers handed back through addCallbackBuffer, so
    // the three buffers also cap outstanding frames.
    camera.setPreviewCallbackWithBuffer(this);
  }

  /**
   * On failure the camera is released and nulled here, so startCameraCore just returns.
   */
  public final synchronized boolean bindPreviewTexture() {

    try {
      camera.setPreviewTexture(surfTexture);
    } catch (IOException e) {
      e.printStackTrace();
      camera.release();
      camera = null;
      return false;
    }

    return true;
  }

  /**
   * Counts cameras only once and resets the chosen id at that time, then blocks until the camera
   * thread notifies.
   */
  public void startCamera() {

    if (Log.isEnabled()) Log.log("AndroidMedia", "startCamera");

    if (!cameraCounted) {
      cameraId = -1;
      cameraFacing = -1;
      cameraCount = Camera.getNumberOfCameras();
      cameraCounted = true;
    }

    synchronized (cameraThread) {
      cameraThread.handler.post(new EnableTask(cameraThread));
      try {
        cameraThread.wait();
      } catch (InterruptedException ie) {
      }
    }
  }

  public void stopCamera() {

    if (Log.isEnabled()) Log.log("AndroidMedia", "stopCamera");

    synchronized (cameraThread) {
      cameraThread.handler.post(new ToggleTask(cameraThread));
      try {
        cameraThread.wait();
      } catch (InterruptedException ie) {
      }
    }
  }

  @Override
  public void onPreviewFrame(byte[] buffer, Camera camera) {

    if (buffer == null) {
      return;
    }

    // A speaker change sends a marker through a convert runner instead of a frame. It waits its
    // turn in the semaphore ring and queues an encode runner that turns video sending off, behind
    // any frames already queued.
    if (speakerChanged) {
      speakerChanged = false;
      try {
        I420ConvertRunner convertRunner = freeConvertRunners.take();
        convertRunner.releaseBuffer = true;
        convertExecutor.execute(convertRunner);
      } catch (InterruptedException e) {
      }
      returnCallbackBuffer(buffer);
      return;
    }

    // Every early return hands the buffer straight back, so the camera keeps its full set of
    // buffers.
    if (!speakerOn) {
      returnCallbackBuffer(buffer);
      return;
    }

    RoomLogic logic_ = logic;
    if (logic_ == null || !logic_.videoCasting || videoEncoder == null) {
      returnCallbackBuffer(buffer);
      return;
    }

    // When not muted, only every sessionCount-th frame is encoded. With sessionCount 3 and index
    // starting at 0, the frames that raise index to 1 and 2 are dropped, and the third resets it
    // to 0 and goes on.
    if (!muted) {
      ++index;
      if (index < sessionCount) {
        returnCallbackBuffer(buffer);
        return;
      }
      else {
        index = 0;
      }
    }

    boolean heroCasting = logic.heroCasting;
    // muted records which encoder size is built. When it no longer matches heroCasting, this frame
    // is dropped and the encoder is rebuilt; encoding resumes from the next callback.
    if (muted != heroCasting) {
      returnCallbackBuffer(buffer);
      changeEncoderSize();
      return;
    }

    try {
      // Blocks the camera callback thread until a convert runner is free.
      I420ConvertRunner convertRunner = freeConvertRunners.take();

      // Back cameras add the display rotation and front cameras subtract it, modulo 360. A front
      // sensor at 270 with rotation 90 gives 180, and a back sensor at 90 with rotation 90 also
      // gives 180.
      final int dgr = useDisplayRotation == 0 ? 0 : displayRotation;
      final int orientation = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ?
        ((this.cameraOrientation + dgr) % 360) :
        ((this.cameraOrientation + (360 - dgr)) % 360);

      convertRunner.nativeWidth = previewSize.width;
      convertRunner.nativeHeight = previewSize.height;
      convertRunner.encodeWidth = previewWidth;
      convertRunner.encodeHeight = previewHeight;
      convertRunner.orientation = orientation;
      // The runner uses this to return the buffer only to the camera that filled it.
      convertRunner.camera = camera;
      convertRunner.data = buffer;
      convertRunner.releaseBuffer = false;
      convertExecutor.execute(convertRunner);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Stops each peer track while holding the peerTracks lock.
   */
  public void processAllFrames() {

    synchronized (peerTracks) {
      for (final FrameQueue track : peerTracks.values()) {
        track.stop();
      }
    }
  }

  public class RecordRunnable implements Runnable {

    @Override
    public void run() {
      if (Log.isEnabled()) Log.log("AndroidMedia", "RecordTask start");
      byte[] encoded = new byte[480];
      int sz;
      // Each pass reads one 20 ms block under audioLock, encodes it under encoderLock and sends
      // it; a null recorder or encoder skips the pass.
      while (recording) {
        if (paused) continue;
        synchronized (audioLock) {
          if (audioRecord == null) continue;
          audioRecord.read(audioBuffer, 0, 480);
        }
        synchronized (encoderLock) {
          if (opusEncoder == null) continue;
          sz = PlatformWrapper.opusEncode(opusEncoder.nativeHandle, audioBuffer, 0, encoded, 0);
        }
        // A result of 1 or less is logged as an error and not sent.
        if (sz <= 1) {
            if (Log.isEnabled()) Log.log("AndroidMedia", "Opus encode error:" + sz);
          continue;
        }
        RoomLogic logic_ = logic;
        if (logic_ == null) continue;
        // Sent only while voice casting: hero casting takes the hero path, tagged 24000 Hz mono,
        // and otherwise the regular path is used with the closed flag.
        if (logic_.voiceCasting) {
          if (logic_.heroCasting) {
            logic_.sendHeroAudioPacket2(encoded, sz, 24000, 1, TaskTypes.TYPE_POLL, -1.0);
          }
          else {
            logic_.sendAudioPacket(encoded, sz, closed);
          }
        }
      }
      if (Log.isEnabled()) Log.log("AndroidMedia", "RecordTask stop");
    }
  }

  /**
   * Clearing recording ends the loop after its current pass. The recorder object is stopped but
   * kept, so startRecording can start it again.
   */
  public void stopRecording() throws IllegalStateException {

    if (Log.isEnabled()) Log.log("AndroidMedia", "stopRecording");

    synchronized (audioLock) {
      if (audioRecordTask != null) {
        recording = false;
        if (audioRecord != null) {
          audioRecord.stop();
        }
        audioRecordTask = null;
      }
    }
  }

  /**
   * Closes the current camera, keeping the encoder, and opens the next index with wrap-around:
   * with 2 cameras, index 1 goes to 0.
   */
  public final synchronized void toggleCamera() {
    if (camera == null) return;
    stopCameraCore(false);// old camera release
    cameraId = (cameraId + 1) % cameraCount;
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, cameraInfo);
    startCameraCore(false);// new camera open
  }

  /**
   * Any failure reading the parameters counts as torch off.
   */
  public synchronized boolean isTorchEnabled() {
    if (camera == null) return false;
    try {
      String flash = camera.getParameters().getFlashMode();
      return flash != null && flash.equals(Camera.Parameters.FLASH_MODE_TORCH);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public synchronized boolean isFrontCamera() {
    return cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK;
  }

  /**
   * A pooled frame of a different size gets a new array of width*height*3/2 bytes before reuse,
   * for example 55296 for 192x192.
   */
  public YuvFrame obtainYuvFrame(int width, int height) {
    YuvFrame frame = null;
    synchronized (freeYuvFrames) {
      frame = freeYuvFrames.poll();
      if (frame != null && (frame.width != width || frame.height != height)) {
        frame.data = new byte[width * height * 3 / 2];
        frame.width = width;
        frame.height = height;
      }
    }
    if (frame == null) {
      frame = new YuvFrame(width, height);
    }
    return frame;
  }

  public synchronized void setTorch(boolean enabled) {

    if (camera == null) {
      return;
    }

    Camera.Parameters cameraParams = camera.getParameters();
    cameraParams.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    camera.setParameters(cameraParams);
  }

  /**
   * Sets the encode size from muted first, even when it then returns early because a camera is
   * already open or none exist.
   */
  public final synchronized void startCameraCore(boolean all) {

    if (Log.isEnabled()) Log.warn("AndroidMedia", "startCameraCore start");
    if (muted) {
      previewWidth = I420FRAME_WIDTH;
      previewHeight = I420FRAME_HEIGHT;
    }
    else {
      previewWidth = CAMERA_FRAME_WIDTH;
      previewHeight = CAMERA_FRAME_HEIGHT;
    }
    if (camera != null) {
      if (Log.isEnabled()) Log.warn("AndroidMedia", "startCamera mCamera != null");
      return;
    }

    if (cameraCount == 0) {
      if (Log.isEnabled()) Log.warn("AndroidMedia", "startCamera getNumberOfCameras() == 0");
      return;
    }

    // default to the last front-facing camera
    if (cameraId < 0) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      for (int i = 0; i < cameraCount; i++) {
        Camera.getCameraInfo(i, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          cameraId = i;
        }
      }
    }

    // An open failure is printed and leaves camera null.
    try {
      camera = Camera.open(cameraId);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    // Preview is bound to an offscreen texture that is created once and reused across restarts.
    if (surfTexture == null) {
      surfTexture = new SurfaceTexture(0);
    }
    if (!bindPreviewTexture()) {
      return;
    }

    configureCameraPreview();

    // With all true the encoder is created at the encode size; a toggle passes false and keeps the
    // one that stopCameraCore(false) left in place.
    if (all) {
      vpxImage = VpxImage.create();
      videoEncoder = Vp8Encoder.create(previewWidth, previewHeight, muted);
    }

    camera.startPreview();
    if (Log.isEnabled()) Log.warn("AndroidMedia", "startCameraCore end");
  }

  /**
   * Does nothing if a record task already exists. Without a recorder it first builds one through
   * resumeRecording, which also clears paused. The loop thread is started before the recorder
   * begins capturing.
   */
  public void startRecording(boolean closedNotify) throws IllegalStateException {

    if (Log.isEnabled()) Log.log("AndroidMedia", "startRecording");

    synchronized (audioLock) {
      if (audioRecordTask == null) {
        if (audioRecord == null) {
          if (Log.isEnabled()) Log.log("AndroidMedia", "recorder == null");
          resumeRecording();
        }

        audioRecordTask = new RecordRunnable();
        closed = closedNotify;
        recording = true;
        new Thread(audioRecordTask).start();
        audioRecord.startRecording();
      }
    }
  }

  /**
   * A new source needs a new AudioRecord, so the loop is stopped, the recorder rebuilt, and
   * recording restarted with closedNotify false.
   */
  public void setUseExternalMic(boolean enabled) {
    if (useExternalMic == enabled) return;
    useExternalMic = enabled;
    synchronized (audioLock) {
      stopRecording();
    }
    initRecorder();
    synchronized (audioLock) {
      startRecording(false);
    }
  }

  public void recycleYuvFrame(YuvFrame frame) {
    synchronized (freeYuvFrames) {
      freeYuvFrames.offer(frame);
    }
  }

  public void recyclePacketBuffer(PacketBuffer buffer) {
    synchronized (freePacketBuffers) {
      freePacketBuffers.offer(buffer);
    }
  }

  /**
   * Ids that have no track are skipped.
   */
  public void flushFrames(ArrayList<Long> audios) {

    synchronized (peerTracks) {
      for (Long id : audios) {
        final FrameQueue track = peerTracks.get((long)id);
        if (track == null) {
          continue;
        }
        track.stop();
      }
    }
  }

  /**
   * Blocks until the camera thread notifies. If a callback was given, a RoomPostRunnable then runs
   * on the UI thread of its owner's activity; the callback must be a CameraSwitchHost or the cast
   * throws.
   */
  public void switchCamera2(SwitchCameraCallback callback) {
    if (Log.isEnabled()) Log.warn("AndroidMedia", "switchCamera()");
    synchronized (cameraThread) {
      cameraThread.handler.post(new ResetTask(cameraThread));
      try {
        cameraThread.wait();
      } catch (InterruptedException ie) {
      }
      if (callback != null) {
        final CameraSwitchHost cameraSwitchHost = (CameraSwitchHost) callback;
        cameraSwitchHost.owner.activity.runOnUiThread(
          new RoomPostRunnable(
            cameraSwitchHost)
        );
      }
    }
  }

  /**
   * Runs under encodeLock, which VideoEncodeRunner holds while encoding, so no encode overlaps the
   * dispose and rebuild. muted is set from heroCasting here: true gives 448x252 and false gives
   * 192x192.
   */
  public final void changeEncoderSize() {
    if (Log.isEnabled()) Log.warn("AndroidMedia", "changeEncoderSize");
    synchronized (encodeLock) {
      if (videoEncoder != null) {
        videoEncoder.dispose();
        videoEncoder = null;
      }
      if (vpxImage != null) {
        PlatformWrapper.disposeVpxImage(vpxImage.nativeHandle);
        vpxImage = null;
      }
      muted = logic != null && logic.heroCasting;
      if (muted) {
        previewWidth = I420FRAME_WIDTH;
        previewHeight = I420FRAME_HEIGHT;
      }
      else {
        previewWidth = CAMERA_FRAME_WIDTH;
        previewHeight = CAMERA_FRAME_HEIGHT;
      }
      vpxImage = VpxImage.create();
      videoEncoder = Vp8Encoder.create(previewWidth, previewHeight, muted);
    }
  }

  /**
   * Used both for converted I420 frames and as the encoder's output buffer; length counts the
   * valid bytes.
   */
  public static class I420Buffer {
    /**
     * Counts allocations rather than live buffers; it is only ever incremented.
     */
    public static int instanceCount = 0;
    public final byte[] data;
    public int length;

    public I420Buffer() {
      data = new byte[I420FRAME_SIZE];
      ++instanceCount;
    }
  }

  public static class PacketBuffer {
    public static int instanceCount = 0;
    public final byte[] data;
    public int length;
    public long timestamp;
    public boolean keyFrame;

    public PacketBuffer() {
      data = new byte[PACKET_BUFFER_SIZE];
      length = 0;
      ++instanceCount;
    }
  }

  /**
   * data is sized width*height*3/2 for a 4:2:0 frame.
   */
  public static class YuvFrame {
    public byte[] data;
    public int width;
    public int height;

    public YuvFrame(int width_, int height_) {
      data = new byte[width_ * height_ * 3 / 2];
      width = width_;
      height = height_;
    }
  }

  /**
   * Converts one preview frame, then takes its slot's turn to queue the encode.
   */
  public static class I420ConvertRunner implements Runnable {
    public int nativeWidth;
    public int nativeHeight;
    public int encodeWidth;
    public int encodeHeight;
    public int orientation;
    public Camera camera;
    public byte[] data;
    public boolean releaseBuffer;

    @Override
    public void run() {

      // A marker run converts nothing but still takes the slot's turn, so the stop-sending marker
      // lands behind earlier frames in the encode queue.
      if (releaseBuffer) {
        final int index = INSTANCE.runnerIndexMap.get(this);
        final int nextIndex = (index + 1) % MAX_FRAME_COUNT;
        try {
          INSTANCE.semaphores[index].acquire();
          VideoEncodeRunner videoEncodeRunner = INSTANCE.freeVideoEncodeRunners.take();
          videoEncodeRunner.released_ = true;
          INSTANCE.videoExecutor.execute(videoEncodeRunner);
        } catch (InterruptedException ie) {
        }
        // Returned before the next slot's permit is released, so the free deque keeps slot order
        // and onPreviewFrame hands out slots in ring order.
        INSTANCE.freeConvertRunners.offer(this);
        INSTANCE.semaphores[nextIndex].release();
        return;
      }

      I420Buffer output = INSTANCE.obtainI420Buffer();

      if (Log.isEnabled()) {
        AppUtils.logBuilderInt(AppUtils.newBuilderWith("I420ConvertRunner: buffer.length: ")
          .append(data.length)
          .append(", srcWidth: ").append(nativeWidth)
          .append(", srcHeight: ").append(nativeHeight)
          .append(", dstWidth: ").append(encodeWidth)
          .append(", dstHeight: ").append(encodeHeight)
          .append(", rotation: "), orientation, "AndroidMedia");
      }

      // DetectionBasedTracker.convertNV21ToScaledI420 writes into output.data, which holds I420FRAME_SIZE bytes: 448 *
      // 252 * 3 / 2 = 169344. So the encode size must never go above 448x252.
      output.length = DetectionBasedTracker.convertNV21ToScaledI420(data, output.data, nativeWidth, nativeHeight, encodeWidth, encodeHeight, orientation);
      // The camera buffer goes back to the camera once converted, before waiting on the ordering
      // semaphore, so capture can reuse it while the encode waits its turn; a camera that a
      // toggle has released since gets nothing back.
      synchronized (INSTANCE) {
        if (camera == INSTANCE.camera) {
          camera.addCallbackBuffer(data);
        }
      }

      final int index = INSTANCE.runnerIndexMap.get(this);
      final int nextIndex = (index + 1) % MAX_FRAME_COUNT;
      try {
        // Waits until the previous slot has queued its encode.
        INSTANCE.semaphores[index].acquire();
        VideoEncodeRunner videoEncodeRunner = INSTANCE.freeVideoEncodeRunners.take();
        // Encoder and image are read at queue time, so a rebuild after this point is not seen by
        // this runner.
        videoEncodeRunner.encoder = INSTANCE.videoEncoder;
        videoEncodeRunner.vpxImage = INSTANCE.vpxImage;
        videoEncodeRunner.encodeLock = INSTANCE.encodeLock;
        videoEncodeRunner.width = encodeWidth;
        videoEncodeRunner.height = encodeHeight;
        videoEncodeRunner.outBuffer = output;
        videoEncodeRunner.released_ = false;
        INSTANCE.videoExecutor.execute(videoEncodeRunner);
      } catch (InterruptedException ie) {
      }

      // Same ordering as the marker path: the runner goes back to the free deque before the next
      // slot is released.
      INSTANCE.freeConvertRunners.offer(this);
      INSTANCE.semaphores[nextIndex].release();
    }
  }

  /**
   * Encodes one converted frame into a fresh pooled buffer and sends it, running only on the
   * single video thread.
   */
  public static class VideoEncodeRunner implements Runnable {
    public Vp8Encoder encoder;
    public VpxImage vpxImage;
    public Object encodeLock;
    public int width;
    public int height;
    public boolean released_;
    public I420Buffer outBuffer;

    @Override
    public void run() {

      // A marker run tells the room logic to stop video sending for this room, then recycles
      // itself.
      if (released_) {
        RoomLogic logic_ = INSTANCE.logic;
        if (logic_ != null) {
          WelvorixLogic.getInstance()
            .setVideoSending(logic_.getNetworkRoomId(), false);
        }
        INSTANCE.freeVideoEncodeRunners.offer(this);
        return;
      }

      I420Buffer output = INSTANCE.obtainI420Buffer();
      output.length = 0;
      synchronized (encodeLock) {
        if (encoder != null) {
          output.length = encoder.encode(vpxImage, outBuffer.data, width, height, 0,
            output.data, 0, System.currentTimeMillis());
        }
      }
      // The input buffer goes back to the pool once encoded; the output buffer goes back only
      // after the send call returns.
      INSTANCE.recycleI420Buffer(outBuffer);
      if (output.length > 0) {
        RoomLogic logic_ = INSTANCE.logic;
        if (logic_ != null) {
          // muted is read at send time to pick the hero or the regular video path.
          if (INSTANCE.muted) {
            logic_.sendHeroVideoPacket2(output.data, output.length, TaskTypes.TYPE_NONE);
          }
          else {
            logic_.sendVideoPacket(output.data, output.length);
          }
        }
      }
      INSTANCE.recycleI420Buffer(output);
      INSTANCE.freeVideoEncodeRunners.offer(this);
    }
  }

  /**
   * switchCamera2 casts any callback it receives to CameraSwitchHost.
   */
  public interface SwitchCameraCallback {}
}
