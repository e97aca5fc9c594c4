/*
 * Handles the server reply to a password-based login request for SettingPasswordLogic. It reports
 * results both to the logic's screenListener and to the GameEventListener passed in. On success
 * with both "user_id" and "login_id" in the data, it stores the credentials through loginLogic and
 * passes the login id and password to the listener. Other outcomes call listener.onCancel or
 * listener.onSuccess depending on the case and error code.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.SettingPasswordLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;
import com.veldevo.welvorix.core.userdata.LoginInfo;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.GameEventListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

public class LoginPasswordCallback implements ResultCallback {
    private final SettingPasswordLogic logic;
    private final LoginInfo loginInfo;
    private final String password;
    /**
     * Dereferenced without a null check on every completed path, so it must be non-null.
     */
    private final GameEventListener listener;
    public LoginPasswordCallback(SettingPasswordLogic c, LoginInfo info, String password, GameEventListener listener) {
        this.logic = c;
        this.loginInfo = info;
        this.password = password;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        if (response == null) return;
        try {
            String jsonStr = URLDecoder.decode(response, "UTF-8");
            JSONObject json = new JSONObject(jsonStr);
            ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
            if (result.getFlag() == 0) {
                // 成功
                JSONObject data = json.getJSONObject("data");
                // Called on every successful reply before the data is inspected.
                if (this.logic.screenListener != null) this.logic.screenListener.onPasswordError();

                // Both keys are required; if either is absent, nothing is saved and the listener
                // gets onCancel.
                if (data.has("user_id") && data.has("login_id")) {
                    // Stores the server-issued login id and user id together with the phone number
                    // from the supplied LoginInfo and the password given to the constructor.
                    this.logic.loginLogic.saveLoginCredentials(
                            data.getString("login_id"),
                            loginInfo.getPhoneNumber(),
                            this.password,
                            data.getLong("user_id"));
                    this.listener.onFailure(data.getString("login_id"), this.password);
                } else {
                    this.listener.onCancel();
                }
            } else {
                // パスワード変更エラー
                if (Log.isEnabled()) Log.log("SettingPasswordLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());

                // If the version handler consumes the error, neither screenListener nor listener
                // is called.
                if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                    if (this.logic.screenListener != null) this.logic.screenListener.onPasswordError();
                    // Error code 205 is the only code routed to listener.onSuccess; any other code
                    // goes to onCancel.
                    if (result.getError_code() == 205) {
                        this.listener.onSuccess();
                    } else {
                        this.listener.onCancel();
                    }
                }
            }
        } catch (Exception e) {
            // Rethrows, so a malformed response never reaches onFailure or the listener.
            throw e;
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        // A transport failure follows the same listener calls as a non-205 server error.
        if (this.logic.screenListener != null) this.logic.screenListener.onPasswordError();
        this.listener.onCancel();
    }
}
