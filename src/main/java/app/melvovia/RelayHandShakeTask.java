/*
 * A Runnable that, when run, hands a MelvoViaTask's native handle to tryRelayHandShakeMelvoViaTask
 * on whichever thread executes it.
 */
package app.melvovia;

import app.util.AppUtils;

public class RelayHandShakeTask implements Runnable {
    public final MelvoViaTask melvoViaTask;

    public RelayHandShakeTask(MelvoViaTask melvoViaTask) {
        this.melvoViaTask = melvoViaTask;
    }

    @Override
    public void run() {
        AppUtils.welvorixNative.tryRelayHandShakeMelvoViaTask(this.melvoViaTask.nativeHandle);
    }
}
