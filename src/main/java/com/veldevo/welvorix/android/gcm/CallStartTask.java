/*
 * Starts an incoming call session from a call message, running on the FCM service's postHandler.
 * When CallManager already holds a call logic, it only posts a CallNoticeTask for this call.
 * Otherwise it creates a CallLogic for the call id, starts its session with the room's details and
 * registers it with CallManager. It then starts CallService. The public fields carry the message
 * values on to CallNoticeTask.
 */
package com.veldevo.welvorix.android.gcm;

import android.content.Intent;
import android.os.Build;

import call.control.CallManager;
import app.db.SqliteWrapper;
import app.storage.Log;

import com.veldevo.welvorix.android.task.call.CallService;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.logic.CallLogic;

public class CallStartTask implements Runnable {
	public final MyFcmListenerService service;
	public final String callId;
	public final long from;
	public final int type;
	public final long roomId;


	public CallStartTask(MyFcmListenerService service, String callId, long from, int type, long roomId) {
		this.service = service;
		this.callId = callId;
		this.from = from;
		this.type = type;
		this.roomId = roomId;
	}


	@Override
	public void run() {
		CallLogic callLogic = CallManager.getInstance().getCallLogic();
		// Only one call logic is held at a time, so a second incoming call becomes a notice
		// instead of replacing the active one.
		if ( callLogic != null ) {
			if ( Log.isEnabled() ) Log.warn("MyFcmListenerService", "analyzeCallMessage callLogic != null");
			service.postHandler.post( new CallNoticeTask(this) );
			return;
		}
		callLogic = new CallLogic(callId);
		DetailRoomData detailRoomData = SqliteWrapper.getInstance().getDetailRoomData(service.getApplicationContext(), roomId);
		callLogic.startSession(detailRoomData, from, from);

		CallManager.getInstance().setCallLogic(callLogic);

		callLogic.callWindow = CallManager.getInstance();
		Intent service_intent = new Intent(service.getApplicationContext(),CallService.class);
		service_intent.putExtra("opponentId",callLogic.opponentId);
		// From Android O, startForegroundService is used, and the started service must then call
		// startForeground promptly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForegroundService(service_intent);
		}else {
			service.startService(service_intent);
		}
		if ( Log.isEnabled() ) Log.warn("MyFcmListenerService", "startService: CallService");
	}

}
