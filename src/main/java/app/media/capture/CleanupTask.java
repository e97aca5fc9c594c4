/*
 * Wraps one rotation update so the posting thread is always released, whatever the update does.
 */
package app.media.capture;

/**
 * Runs on the camera thread: applies the current display rotation to the open camera, then wakes the thread that posted it, which waits on
 * the camera thread's monitor.
 */
public class CleanupTask implements Runnable {

    public final CameraAudioCapture.CameraHandlerThread cameraThread;

    public CleanupTask(CameraAudioCapture.CameraHandlerThread cameraThread) {
        this.cameraThread = cameraThread;
    }

    @Override
    public void run() {
        try {
            CameraAudioCapture.INSTANCE.updateDisplayOrientation();
        } finally {
            // Waking in finally means an exception from the update still releases the waiting
            // thread instead of leaving it blocked.
            cameraThread.wakeWaiter();
        }
    }
}
