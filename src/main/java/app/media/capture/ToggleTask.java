/*
 * Wraps the camera shutdown so the posting thread is always released, even on failure.
 */
package app.media.capture;

/**
 * Runs on the camera thread: closes the camera and frees the encoder, then wakes the thread that posted it, which waits on
 * the camera thread's monitor.
 */
public class ToggleTask implements Runnable {

    public final CameraAudioCapture.CameraHandlerThread cameraThread;

    public ToggleTask(CameraAudioCapture.CameraHandlerThread cameraThread) {
        this.cameraThread = cameraThread;
    }

    @Override
    public void run() {
        try {
            CameraAudioCapture.INSTANCE.stopCameraCore(true);
        } finally {
            // Run in finally so an exception while closing still wakes the waiting thread.
            cameraThread.wakeWaiter();
        }
    }
}
