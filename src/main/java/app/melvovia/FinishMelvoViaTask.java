/*
 * A Runnable that, when run, passes a MelvoViaTask's native handle to finishRunMelvoViaTask on the
 * executing thread.
 */
package app.melvovia;

import app.util.AppUtils;

public class FinishMelvoViaTask implements Runnable {
    public final MelvoViaTask melvoViaTask;

    public FinishMelvoViaTask(MelvoViaTask melvoViaTask) {
        this.melvoViaTask = melvoViaTask;
    }

    @Override
    public void run() {
        AppUtils.welvorixNative.finishRunMelvoViaTask(this.melvoViaTask.nativeHandle);
    }
}
