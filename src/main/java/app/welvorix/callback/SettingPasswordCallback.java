/*
 * Handles the server reply to a password change for SettingPasswordLogic. On success it saves the
 * stored login id and phone number with the new password and the current user id, then calls two
 * screenListener callbacks. Server errors are passed to the version handler first. Error code 206
 * then leads to onPasswordReset, and any other code to onPasswordClose. The logic's
 * hasPendingChange flag is cleared on success, on server error and in onFailure.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.SettingPasswordLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;
import com.veldevo.welvorix.core.userdata.LoginInfo;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

public class SettingPasswordCallback implements ResultCallback {
    private final SettingPasswordLogic logic;
    /**
     * The new password sent with the request; it is saved only after the server reports success.
     */
    private final String password;
    public SettingPasswordCallback(SettingPasswordLogic c, String password) {
        this.logic = c;
        this.password = password;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        // A null response returns early and leaves hasPendingChange unchanged.
        if (response == null) return;
        try {
            String jsonStr = URLDecoder.decode(response, "UTF-8");
            JSONObject json = new JSONObject(jsonStr);
            ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
            if (result.getFlag() == 0) {
                // 成功
                LoginInfo loginInfo = this.logic.loginLogic.getLoginInfo();
                // Without stored LoginInfo the credentials are not saved, but the screen callbacks
                // and the flag reset still run.
                if (loginInfo != null) {
                    this.logic.loginLogic.saveLoginCredentials(
                            loginInfo.getLoginId(),
                            loginInfo.getPhoneNumber(),
                            this.password,
                            MainUserData.getInstance().userId);
                }
                if (this.logic.screenListener != null) {
                    // onPasswordError is called first on every path that reaches the screen, here
                    // followed by onPasswordCancel.
                    this.logic.screenListener.onPasswordError();
                    this.logic.screenListener.onPasswordCancel();
                }

                this.logic.hasPendingChange = false;
            } else {
                // パスワード変更エラー
                if (Log.isEnabled()) Log.log("SettingPasswordLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());

                if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                    if (this.logic.screenListener != null) {
                        this.logic.screenListener.onPasswordError();

                        if (result.getError_code() == 206) {
                            this.logic.screenListener.onPasswordReset();
                        } else {
                            this.logic.screenListener.onPasswordClose();
                        }
                    }

                }

                // Cleared even when the version handler consumed the error.
                this.logic.hasPendingChange = false;
            }
        } catch (Exception e) {
            // Rethrows, so a parse failure skips the flag reset and never reaches onFailure.
            throw e;
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        // Transport failure matches the non-206 server error path: onPasswordError then
        // onPasswordClose.
        if (this.logic.screenListener != null) {
            this.logic.screenListener.onPasswordError();
            this.logic.screenListener.onPasswordClose();
        }
        this.logic.hasPendingChange = false;
    }
}
