package app.welvorix;

import app.storage.Log;
import app.util.AppUtils;

public class PollTaskWrapper implements Runnable {
	public final long cPtr;

	public PollTaskWrapper(long cPtr) {
		// Logging is guarded so the message is built only when logging is on.
		if (Log.isEnabled()) {
			AppUtils.logDebugLong("PollTaskWrapper: cPtr:", cPtr, PollTaskWrapper.class.getSimpleName());
		}
		this.cPtr = cPtr;
	}

	@Override
	public void run() {
		if (Log.isEnabled()) {
			Log.warn(PollTaskWrapper.class.getSimpleName(), AppUtils.newBuilderWith("run() cPtr:").append(cPtr).toString());
		}
		// Runs after the warning log, so every call is logged when logging is enabled.
		AppUtils.welvorixNative.runPollTask(cPtr);
	}
}
