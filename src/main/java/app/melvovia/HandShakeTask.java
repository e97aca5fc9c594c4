/*
 * A Runnable that, when run, hands a MelvoViaTask's native handle to tryHandShakeMelvoViaTask on
 * the executing thread.
 */
package app.melvovia;

import app.util.AppUtils;

public class HandShakeTask implements Runnable {
    public final MelvoViaTask melvoViaTask;

    public HandShakeTask(MelvoViaTask melvoViaTask) {
        this.melvoViaTask = melvoViaTask;
    }

    @Override
    public void run() {
        AppUtils.welvorixNative.tryHandShakeMelvoViaTask(this.melvoViaTask.nativeHandle);
    }
}
