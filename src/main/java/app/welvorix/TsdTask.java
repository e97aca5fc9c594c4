package app.welvorix;

import app.core.TaskRunner;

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
		TaskRunner.instance.runTsdTask(cPtr);
	}
}
