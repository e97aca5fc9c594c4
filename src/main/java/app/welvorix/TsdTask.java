package app.welvorix;

import app.util.AppUtils;

public class TsdTask implements Runnable {
	/**
	 * Handle handed unchanged to TaskRunner.runTsdTask.
	 */
	public final long cPtr;

	public TsdTask(long cPtr) {
		this.cPtr = cPtr;
	}

	@Override
	public void run() {
		AppUtils.welvorixNative.runTsdTask(cPtr);
	}
}
