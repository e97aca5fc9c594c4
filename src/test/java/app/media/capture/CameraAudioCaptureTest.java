/*
 * Two Robolectric tests drive the shared CameraAudioCapture.INSTANCE with a fake camera registered
 * in ShadowCamera and a RoomLogic subclass whose send methods collect the outgoing packets into
 * synchronized lists. The first test builds an NV21 grey-ramp frame and passes it through
 * onPreviewFrame, then records one sound packet. It feeds both packets to a PeerManager wired to a
 * VideoLayoutUpdater whose listener records each shown source, and checks that the decoded picture
 * still varies in brightness and that the sound creates a track for the peer. The second test
 * holds encodeLock so a frame's encode job stays blocked while the camera is switched, then checks
 * that the video executor can still run a task. Encoding and sending happen off the test thread,
 * so every check polls through waitUntil, and each test ends with stopCamera and releaseResources
 * on the shared instance.
 */
package app.media.capture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.widget.RelativeLayout;

import app.session.video.VideoLayoutUpdater;
import app.stream.window.ImageSource;
import app.stream.window.ImageStream;
import app.stream.window.VideoViewCallback;

import com.veldevo.welvorix.core.logic.RoomLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import task.runner.model.PacketHeader;

/**
 * J114: a camera frame and microphone sound go through CameraAudioCapture (NV21 conversion, the
 * VP8 and Opus stand-ins) to the room logic; fed back to a PeerManager they are decoded into a
 * video window and a peer's audio track.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraAudioCaptureTest {

    /**
     * Polls every 20 ms for at most 5 s and returns false on timeout instead of throwing, so each
     * caller wraps it in assertTrue; it never runs the main looper, so the conditions it waits for
     * must be met by other threads.
     */
    private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void capturedFrameAndSoundAreSentAndDecodedForAPeer() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera with orientation 270 makes the encoded picture turned relative to the raw
        // frame, which is why the check on the decoded picture samples both a row and a column.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);

        final List<byte[]> video = Collections.synchronizedList(new ArrayList<>());
        final List<byte[]> audio = Collections.synchronizedList(new ArrayList<>());
        RoomLogic logic = new RoomLogic(false) {
            @Override
            public void sendVideoPacket(byte[] data, int length) {
                // Only the first length bytes are the packet; the copy also stays intact if the
                // caller later writes into the same array.
                video.add(Arrays.copyOf(data, length));
            }

            @Override
            public void sendAudioPacket(byte[] data, int length, boolean closed) {
                // Only the first sound packet is kept, so audio.get(0) is the first encoded sound
                // and the list stops growing while recording goes on until stopRecording.
                if (audio.isEmpty()) {
                    audio.add(Arrays.copyOf(data, length));
                }
            }
        };
        logic.videoCasting = true;
        logic.voiceCasting = true;

        CameraAudioCapture capture = CameraAudioCapture.INSTANCE;
        // INSTANCE is a static object reused by both tests, so each test sets its own logic and
        // ends with stopCamera and releaseResources.
        capture.logic = logic;
        capture.setSpeakerOn(true);
        capture.startCamera();
        assertNotNull(capture.camera);
        assertNotNull(capture.videoEncoder);

        // one NV21 preview frame: a horizontal grey ramp
        Camera.Size size = capture.previewSize;
        // NV21 holds a full-size luma plane followed by an interleaved chroma plane of half that
        // size; for a 640x480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            // Each luma byte gets its column's brightness (i % width) * 255 / width, so with width
            // 640 column 0 is 0, column 320 is 127 and column 639 is 254, and every row is the
            // same ramp.
            frame[i] = (byte) (i % size.width * 255 / size.width);
        }
        // Setting every chroma byte to 128 gives no colour, so the frame is a pure grey ramp.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        capture.onPreviewFrame(frame, capture.camera);
        assertTrue(waitUntil(() -> !video.isEmpty()));

        capture.startRecording(false);
        assertTrue(waitUntil(() -> !audio.isEmpty()));
        // Stopped once one sound packet has arrived; the receiving half of the test only needs
        // that one packet.
        capture.stopRecording();

        // the receiving side
        VideoLayoutUpdater layout = new VideoLayoutUpdater(new Handler(Looper.getMainLooper()), logic,
                new Point(640, 360), new LongSparseArray<RelativeLayout>());
        // A null entry marks an onRefresh call, so the cast of shown.get(0) below relies on the
        // first callback being onSource.
        final List<ImageSource> shown = Collections.synchronizedList(new ArrayList<>());
        layout.listener = new VideoViewCallback() {
            @Override
            public void onSource(ImageSource source) {
                shown.add(source);
            }

            @Override
            public int getViewWidth() {
                return 640;
            }

            @Override
            public int getViewHeight() {
                return 360;
            }

            @Override
            public void onRefresh() {
                shown.add(null);
            }
        };
        PeerManager peers = new PeerManager(layout);
        // The same header goes with both dispatches, so the video and sound dispatches differ only
        // in the type byte: 2 with the video packet, 1 with the sound.
        PacketHeader plain = new PacketHeader((byte) 0, (byte) 0, (byte) 0, (byte) 0);
        byte[] packet = video.get(0);
        // Peer id 7 is the key later looked up in layout.windows and in capture.peerTracks.
        peers.dispatch(7L, (byte) 2, packet.length, packet, plain);
        assertTrue(waitUntil(() -> !shown.isEmpty()));
        ImageStream picture = (ImageStream) shown.get(0);
        assertTrue(picture.complete);
        assertTrue(layout.windows.containsKey(7L));
        // the ramp survives (turned by the camera's orientation): the picture is not flat
        int min = 255;
        int max = 0;
        // Reads the middle row and a column at tileWidth / 2; i % tileHeight keeps the row in
        // range when the tile is wider than tall, e.g. with 8x6 tiles "across" reads indexes
        // 24..31 and "down" reads rows 0..5, then 0..1 again, at column 4.
        for (int i = 0; i < picture.tileWidth; i++) {
            int across = picture.tileIndex[picture.tileHeight / 2 * picture.tileWidth + i] & 0xff;
            int down = picture.tileIndex[i % picture.tileHeight * picture.tileWidth + picture.tileWidth / 2] & 0xff;
            min = Math.min(min, Math.min(across, down));
            max = Math.max(max, Math.max(across, down));
        }
        // A spread above 128 of the 0..255 range shows the ramp survived rotation and decoding; a
        // flat picture fails with its min..max in the message.
        assertTrue(min + ".." + max, max - min > 128);

        byte[] sound = audio.get(0);
        peers.dispatch(7L, (byte) 1, sound.length, sound, plain);
        // The sound packet is decoded on another thread; the peer's track shows up under key 7
        // once that is done.
        assertTrue(waitUntil(() -> capture.peerTracks.containsKey(7L)));

        // Peers are stopped before the camera and shared resources are released.
        peers.stopAll();
        capture.stopCamera();
        capture.releaseResources();
    }

    /** A camera toggle while a frame is still being encoded leaves no capture thread waiting. */
    @Test
    public void aCameraToggledMidFrameLeavesTheVideoThreadFree() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        final List<byte[]> video = Collections.synchronizedList(new ArrayList<>());
        RoomLogic logic = new RoomLogic(false) {
            @Override
            public void sendVideoPacket(byte[] data, int length) {
                // Only the number of packets matters here, so the array is kept without copying.
                video.add(data);
            }
        };
        logic.videoCasting = true;
        CameraAudioCapture capture = CameraAudioCapture.INSTANCE;
        capture.logic = logic;
        capture.setSpeakerOn(true);
        capture.startCamera();
        byte[] frame = new byte[capture.previewSize.width * capture.previewSize.height * 3 / 2];
        // Holding encodeLock stalls the frame's encode job partway through, so the camera switch
        // below happens while a frame is still in flight.
        synchronized (capture.encodeLock) {
            capture.onPreviewFrame(frame, capture.camera);
            // the frame's encode job has started and waits for the encoder
            assertTrue(waitUntil(() -> capture.freeVideoEncodeRunners.size() == CameraAudioCapture.MAX_FRAME_COUNT - 1));
            // The switch is made while the lock is still held, before the blocked job can finish.
            capture.switchCamera2(null);
        }
        // Once the lock is released the frame from before the toggle still completes and sends
        // exactly one packet.
        assertTrue(waitUntil(() -> video.size() == 1));
        // with no frame after it the video thread is free again: the runner from before the
        // toggle does not wait for room among the new ones
        capture.videoExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        capture.stopCamera();
        capture.releaseResources();
    }
}
