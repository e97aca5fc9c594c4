/*
 * Carries the room, partner and target ids, the boolean flag and the mode of a delay setting
 * request, and applies the server's answer to logic.settingListener. The response is URL-decoded
 * as UTF-8 and parsed; the flag in "ret" picks success or error, and error codes are first offered
 * to the version handler.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.logic.TelreVoLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Sends a delay-receive setting. On success the dialog closes and showTelreVo is called with
 * the stored ids, flag and mode. On failure the listener goes back.
 */
public class TelreVoSettingCallback implements ResultCallback {

	public final TelreVoLogic logic;
	public final long roomId;
	public final long partnerId;
	public final long targetId;
	/**
	 * Passed back unchanged to showTelreVo; it is unrelated to the ret flag checked in onSuccess.
	 */
	public final boolean flag;
	public final int mode;

	public TelreVoSettingCallback(TelreVoLogic logic,long roomId,long partnerId,long targetId,boolean flag, int mode) {
		this.logic = logic;
		this.roomId = roomId;
		this.partnerId = partnerId;
		this.targetId = targetId;
		this.flag = flag;
		this.mode = mode;
	}

	@Override
	public void onSuccess(String response) throws Exception {
		// A null response returns without calling either listener method.
		if (response == null) {
			return;
		}

		String decoded = URLDecoder.decode(response, "UTF-8");

		final JSONObject json = new JSONObject(decoded);
		final ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));

		if (ret.getFlag() == 0) {
			// 成功
			if (logic.settingListener != null) {
				logic.settingListener.onDelayClose();
				logic.settingListener.showTelreVo(roomId,partnerId,targetId,flag, this.mode);
			}
		} else {
			if (Log.isEnabled()) {
				Log.log("TelreVoLogic", "error_code:" + ret.getError_code() + ", message:" + ret.getMessage());
			}

			// onDelayBack runs only when the version handler did not take the error code.
			if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), json)) {
				if (logic.settingListener != null) {
					logic.settingListener.onDelayBack();
				}
			}
		}
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();
		if (logic.settingListener != null) {
			logic.settingListener.onDelayBack();
		}
	}
}
