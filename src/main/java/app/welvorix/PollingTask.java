package app.welvorix;

import app.util.AppUtils;

public class PollingTask implements Runnable {
	/**
	 * Unlike the other tasks this handle is not final and can be reassigned before run().
	 */
	public long cPtr;

	public PollingTask(long cPtr) {
		this.cPtr = cPtr;
	}

	@Override
	public void run() {
		AppUtils.welvorixNative.runPollingTask(cPtr);
	}
}
