/*
 * Handles the result of a TelreVo request for one room. On flag 0 the listener clears its room
 * data, selects the room by id, then removes that room. On an error the version handler does not
 * take, or on a failed request, the listener's onRoomDataBack runs.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.TelreVoLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class TelreVoCallback implements ResultCallback {

	public final TelreVoLogic logic;
	public final RoomData room;

	public TelreVoCallback(TelreVoLogic logic,RoomData room) {
		this.logic = logic;
		this.room = room;
	}

	@Override
	public void onSuccess(String response) throws Exception {
		// A null response ends the call without touching the listener.
		if (response == null) {
			return;
		}

		String decoded = URLDecoder.decode(response, "UTF-8");

		final JSONObject json = new JSONObject(decoded);
		final ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));

		// With a null listener a success changes nothing here.
		if (ret.getFlag() == 0) {
			// 成功

			if (logic.listener != null) {
				logic.listener.onRoomDataClear();
				logic.listener.selectRoom(room.getId());
				logic.listener.removeRoomData(room);
			}

		} else {

			if (Log.isEnabled()) {
				Log.log("TelreVoLogic", "error_code:" + ret.getError_code() + ", message:" + ret.getMessage());
			}

			if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), json)) {

				if (logic.listener != null) {
					logic.listener.onRoomDataBack();
				}
			}
		}
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();
		if (logic.listener != null) {
			logic.listener.onRoomDataBack();
		}
	}
}
