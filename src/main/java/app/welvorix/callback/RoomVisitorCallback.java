/*
 * Processes a room visitor response for a RoomLogic. On flag 0 the visitor total is added to the
 * room's restartIndex, passed to the window's setSpeakerLevel when a window exists, and a changed
 * curtain path is applied; on an error only logging and the version handler run.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class RoomVisitorCallback implements ResultCallback {

	public final RoomLogic roomLogic;
	public final String curtainPath;

	public RoomVisitorCallback(RoomLogic roomLogic, String curtainPath) {
		this.roomLogic = roomLogic;
		this.curtainPath = curtainPath;
	}

	@Override
	public void onSuccess(String response) throws Exception {
		String decoded = URLDecoder.decode(response, "UTF-8");

		final JSONObject json = new JSONObject(decoded);
		final ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));

		if (ret.getFlag() == 0) {
			// 成功
			final JSONObject data = json.getJSONObject("data");

			// Accumulates rather than replaces: with restartIndex 5 and total_visitors 3 the
			// window gets 8. A missing total_visitors makes getInt throw before any update.
			roomLogic.restartIndex += data.getInt("total_visitors");

			if (roomLogic.roomWindow != null) {
				roomLogic.roomWindow.setSpeakerLevel(roomLogic.restartIndex);
			}

			if (data.has("curtain_path")) {
				String url = data.getString("curtain_path");

				// curtainPath is the path given at construction; the update runs when it was null
				// or differs from the returned url.
				if ((curtainPath == null) || !curtainPath.equals(url)) {
					RoomLogic.updateCurtainPath(roomLogic, url);
				}
			}
		} else {
			if (Log.isEnabled()) {
				AppUtils.logResult(ret, AppUtils.newBuilderWith("error_code:"), ", message:", "RoomLogic");
			}

			VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), json);
		}
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();
	}
}
