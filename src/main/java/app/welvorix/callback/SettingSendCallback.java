/*
 * Callback holding a room id; on a chat log it posts a Runnable to the WelvorixLogic that sends
 * the log's JSON with that room id through the native setting packet call.
 */
package app.welvorix.callback;

import app.model.ChatListener;
import app.util.AppUtils;
import app.storage.Log;
import com.veldevo.welvorix.core.data.ChatLogData;

/**
 * Forwards a setting chat log to the welvorix connection. Failures are only logged.
 */
public class SettingSendCallback implements ChatListener {

	public final WelvorixLogic logic;
	public final long roomId;

	public SettingSendCallback(WelvorixLogic logic, long roomId) {
		this.logic = logic;
		this.roomId = roomId;
	}

	@Override
	public void onChatLog(final ChatLogData chatLog, long welvorixId, long chatId) {
		if (Log.isEnabled()) {
			Log.log("WelvorixLogic", "sendSettingPacket onSuccess");
		}

		// The send is deferred through logic.post instead of running inline; a null chatLog sends
		// nothing and any exception is only printed.
		logic.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (chatLog != null) {
						AppUtils.welvorixNative.sendPacketSettingWelvorix(logic.welvorixHandle, roomId, chatLog.toJSON().toString());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}});
	}

	@Override
	public void onPaused() {
	}

	@Override
	public void onResumed() {
		if (Log.isEnabled()) {
			Log.log("WelvorixLogic", "sendSettingPacket onFailure");
		}
	}

	@Override
	public void onBegin() {
		if (Log.isEnabled()) {
			Log.log("WelvorixLogic", "sendSettingPacket onThrowable");
		}
	}
}
