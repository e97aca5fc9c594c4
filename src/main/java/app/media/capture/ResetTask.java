/*
 * Wraps the camera switch so the posting thread is released even if switching fails.
 */
package app.media.capture;

/**
 * Runs on the camera thread: switches to the next camera, then wakes the thread that posted it, which waits on
 * the camera thread's monitor.
 */
public class ResetTask implements Runnable {

    public final CameraAudioCapture.CameraHandlerThread cameraThread;

    public ResetTask(CameraAudioCapture.CameraHandlerThread cameraThread) {
        this.cameraThread = cameraThread;
    }

    @Override
    public void run() {
        try {
            CameraAudioCapture.INSTANCE.toggleCamera();
        } finally {
            // finally guarantees the wake, so an exception in toggleCamera cannot leave the poster
            // blocked.
            cameraThread.wakeWaiter();
        }
    }
}
