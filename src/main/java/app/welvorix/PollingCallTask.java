package app.welvorix;

import app.util.AppUtils;

public class PollingCallTask implements Runnable {
	/**
	 * Handle passed through to TaskRunner.runPollingTaskForCall each time run() is invoked.
	 */
	public final long cPtr;

	public PollingCallTask(long cPtr) {
		this.cPtr = cPtr;
	}

	@Override
	public void run() {
		AppUtils.welvorixNative.runPollingTaskForCall(cPtr);
	}
}
