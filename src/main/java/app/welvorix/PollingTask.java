package app.welvorix;

import app.core.TaskRunner;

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
		TaskRunner.instance.runPollingTask(cPtr);
	}
}
