package app.melvovia;

import app.storage.Log;
import app.text.StringHelpers;

/**
 * Holds the native client pointer; the thread fields start null and are not set here.
 */
public class MelvoViaTask {
    public final long nativeHandle;
    public Thread workerThread = null;
    public Thread listenThread = null;
    public Thread timerThread = null;

    public MelvoViaTask(long melvoViaClient) {
        this.nativeHandle = melvoViaClient;
        if (Log.isEnabled()) {
            StringHelpers.logDebugLong("create: cMelvoViaTask:", melvoViaClient, "MelvoViaTaskWrapper");
        }
    }


}
