/*
 * Handles the server reply to a sound-setting change. On success it notifies the listener and has
 * it save the setup mode, sound index and vibration values staged in SoundSettingLogic; on a
 * server error the version check does not take, or a transport failure, it reports a connection
 * error. A null response body is ignored.
 */
package app.welvorix.callback;

import app.callback.SoundSettingView;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.logic.SoundSettingLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class SoundSettingCallback implements ResultCallback {

    public final SoundSettingLogic logic;

    public SoundSettingCallback(SoundSettingLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String responseBody) throws Exception {
        // Returns with no listener call, so the view gets neither completion nor error.
        if (responseBody == null) {
            return;
        }

        // The catch rethrows unchanged, so parse errors still leave through the method's throws
        // clause.
        try {
            String decoded = URLDecoder.decode(responseBody, "UTF-8");
            JSONObject json = new JSONObject(decoded);
            ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));

            if (result.getFlag() == 0) {
                if (logic.listener != null) {
                    logic.listener.onSettingCompleted();
                    // The saved values are the logic's staged fields as they stand when the reply
                    // arrives.
                    logic.listener.saveSoundSetting(logic.soundSettingSetupMode, logic.soundIndexTemp, logic.vibrationTemp);
                }
            } else {
                if (Log.isEnabled()) {
                    Log.log("SoundSettingLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());
                }
                if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                    if (logic.listener != null) {
                        logic.listener.onConnectionError();
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onFailure(Exception exception) {
        exception.printStackTrace();
        SoundSettingView view = logic.listener;
        if (view != null) {
            view.onConnectionError();
        }
    }
}
