/*
 * Holds a native handle and three thread slots, initially null, for the handshake, relay-handshake
 * and finish work; construction logs the handle when logging is enabled.
 */
package app.melvovia;

import app.storage.Log;
import app.util.AppUtils;

public class MelvoViaTask {
    public final long nativeHandle;
    public Thread handShakeThread = null;
    public Thread relayHandShakeThread = null;
    public Thread finishThread = null;

    public MelvoViaTask(long melvoViaClient) {
        this.nativeHandle = melvoViaClient;
        if (Log.isEnabled()) {
            AppUtils.logDebugLong("create: cMelvoViaTask:", melvoViaClient, "MelvoViaTaskWrapper");
        }
    }


}
