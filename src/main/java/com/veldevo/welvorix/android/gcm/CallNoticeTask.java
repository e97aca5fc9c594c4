/*
 * Posts a CallNotice built from the given CallStartTask's call id, caller and mapped notify type
 * to the shared ImageLoaderHolder loader.
 */
package com.veldevo.welvorix.android.gcm;

import app.notify.ImageLoaderHolder;

import com.veldevo.welvorix.core.CallNotice;
import com.veldevo.welvorix.core.logic.CallLogic;

public class CallNoticeTask implements Runnable {

	private final CallStartTask task;

	public CallNoticeTask(CallStartTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		ImageLoaderHolder.loader.post( new CallNotice(task.callId, task.from, CallLogic.NOTIFY_TYPE.getType(task.type)));
	}

}
