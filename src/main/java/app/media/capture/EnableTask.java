/*
 * Wraps the camera start so the posting thread is released whether or not the start succeeds.
 */
package app.media.capture;

/**
 * Runs on the camera thread: opens the camera (the whole start, with a new encoder), then wakes the thread that posted it, which waits on
 * the camera thread's monitor.
 */
public class EnableTask implements Runnable {

    public final CameraAudioCapture.CameraHandlerThread cameraThread;

    public EnableTask(CameraAudioCapture.CameraHandlerThread cameraThread) {
        this.cameraThread = cameraThread;
    }

    @Override
    public void run() {
        try {
            CameraAudioCapture.INSTANCE.startCameraCore(true);
        } finally {
            // In finally so that an exception while opening the camera cannot leave the poster
            // waiting forever.
            cameraThread.wakeWaiter();
        }
    }
}
