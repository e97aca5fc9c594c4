/*
 * Reads a login response and reports it to a GameEventListener. After URL-decoding and parsing, a
 * ret flag of 0 with a data object holding both user_id and login_id saves the credentials through
 * LoginLogic and calls onFailure with the server login id and the password. A flag of 0 without
 * those keys calls onSuccess. Server errors go to VersionCheckListenerManager first and fall back
 * to onSuccess, while transport failures call onCancel.
 */
package app.welvorix.callback;

import app.model.GameEventListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class LoginResponseHandler implements ResultCallback {
    public final LoginLogic logic;
    public final String loginId;
    public final String password;
    public final GameEventListener callback;

    public LoginResponseHandler(LoginLogic loginLogic, String loginId, String password, GameEventListener callback) {
        this.logic = loginLogic;
        this.loginId = loginId;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String rsp) throws Exception {
        // A null response returns at once, and no callback is made.
        if (rsp == null) return;
        try {
            String res = URLDecoder.decode(rsp, "UTF-8");

            JSONObject json = new JSONObject(res);
            JSONObject retJson = json.getJSONObject("ret");
            ResultData result = ResultData.fromJSON(retJson);
            if (result.getFlag() == 0) {
                JSONObject data = json.getJSONObject("data");
                // getJSONObject throws instead of returning null when data is absent, so that case
                // ends in the catch rather than in onSuccess.
                if (data == null || !data.has("user_id") || !data.has("login_id")) {
                    callback.onSuccess();
                } else {
                    // Passes the server login id, the id this request was made with, the password
                    // as given, and the user id.
                    logic.saveLoginCredentials(data.getString("login_id"), loginId, password, data.getLong("user_id"));
                    callback.onFailure(data.getString("login_id"), password);
                }
            } else {
                if (Log.isEnabled()) Log.log("LoginLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());
                boolean isErrorHandled = VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
                if (!isErrorHandled) callback.onSuccess();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        callback.onCancel();
    }
}
