/*
 * Handles the reply to a room curtain update. On success it saves the payload through the room
 * listener, reports the room as refreshed, and five seconds later asks the native layer to query
 * curtain changes for the room. Errors are logged and passed to the version-check manager, and
 * transport failures are only printed.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RoomCurtainHandler implements ResultCallback {

	public final RoomLogic roomLogic;
	
	public final long roomId;
	
	public final String roomKey;
	
	public final byte[] payload;

	public RoomCurtainHandler(RoomLogic logic, long roomId, String roomKey,
			byte[] payload) {
		this.roomLogic = logic;
		this.roomId = roomId;
		this.roomKey = roomKey;
		this.payload = payload;
	}

	@Override
	public void onSuccess(String data) throws Exception {
		data = URLDecoder.decode(data, "UTF-8");

		JSONObject obj = new JSONObject(data);
		
		ResultData result = ResultData.fromJSON(obj
				.getJSONObject("ret"));
		boolean hasError = result.getFlag() != 0;

		if (!hasError) {

			roomLogic.roomListener.saveTodoFileContent(roomId, roomKey, payload);
			roomLogic.roomListener.onRoomRefreshed(roomId);

			// Each success creates its own Timer, and the task runs once, 5000 ms later, on that
			// timer's thread.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					WelvorixLogic welvorix = WelvorixLogic.getInstance();

					// The network room id is read when the task runs, not when it is scheduled, so
					// any change made during the delay is used.
					long networkRoomId = roomLogic.getNetworkRoomId();
					long curtainRoomId = roomId;

					// The query is skipped when either the native handle or the network room id is
					// zero; for example, handle 0 means nothing is sent.
					if (welvorix.welvorixHandle != 0L && networkRoomId != 0L) {
						AppUtils.welvorixNative.sendQueryCurtainChangeWelvorix(
								welvorix.welvorixHandle,
								networkRoomId,
								curtainRoomId);
					}
				}
			}, 5000);

		} else {

			if (Log.isEnabled()) {
				AppUtils.logResult(result,
						AppUtils.newBuilderWith("error_code:"), ", message:",
						"RoomLogic");
			}

			VersionCheckListenerManager.handleVersionResponse(result.getError_code(), obj);
		}
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();
	}
}
