/*
 * Handles the reply to a login with email and password. On success it parses the user, stores the
 * credentials, SQLite password and image-encryption flag, installs the server's session public
 * key, updates the shared MainUserData and notification setting, tells the view login succeeded
 * and uploads a default icon. On a server error it maps error_code to a specific view callback;
 * transport failures go to onLoginIdAuthThrowable.
 */
package app.welvorix.callback;

import app.model.EventListener;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class LoginResponseCallback implements ResultCallback {

    public final LoginLogic logic;
    public final String email;
    public final String password;
    public final String token;
    public final EventListener view;

    public LoginResponseCallback(LoginLogic logic, String email, String password, String pushToken, EventListener view) {
        this.logic = logic;
        this.email = email;
        this.password = password;
        this.token = pushToken;
        this.view = view;
    }

    @Override
    public void onSuccess(String responseBody) throws Exception {
        String decoded = URLDecoder.decode(responseBody, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));

        if (result.getFlag() == 0) {
            JSONObject userJson = json.getJSONObject("data");
            UserData user = UserData.fromJSON(userJson);

            long userId = user.getId();
            String nickname = user.getName();
            String bio = user.getSelfIntro();

            if (Log.isEnabled()) {
                Log.log("LoginLogic", "mainUserId:" + userId);
                Log.log("LoginLogic", "name:" + nickname);
                Log.log("LoginLogic", "selfIntro:" + bio);
            }

            // The push token is stored with the email and password, keyed by the user id the
            // server returned.
            logic.saveLoginCredentials(email, password, token, userId);

            JSONObject data2 = json.getJSONObject("data2");
            if (Log.isEnabled()) {
                Log.log("LoginLogic", "sqlite_pass: (hidden)");
                Log.log("LoginLogic", "image_encrypt: " + data2.getInt("image_encrypt"));
            }

            // getString throws if sqlite_pass is missing, ending onSuccess before the session key
            // and MainUserData are set and before the view is told.
            logic.saveSqlitePassword(data2.getString("sqlite_pass"));
            // optInt defaults to 0, so a missing image_encrypt turns useRelease off; with logging
            // enabled, the getInt above throws first instead.
            ImageManager.useRelease = data2.optInt("image_encrypt", 0) != 0;

            String publicKey = data2.optString("welvorix_session_key");
            if (publicKey != null) {
                // Only key type 2 is accepted; any other type throws, so MainUserData is not
                // updated and the view gets no success call.
                int keyType = data2.getInt("welvorix_session_key_type");
                if (keyType == 2) {
                    AppUtils.welvorixNative.setServerPublicKeyEncrypter(publicKey, (byte) keyType);
                } else {
                    throw new RuntimeException("server key type (" + keyType + ") not equal to app key type (2)");
                }
            }

            MainUserData.getInstance().setUserId(userId);
            MainUserData mainUser = MainUserData.getInstance();
            // A null name leaves the existing MainUserData name in place.
            if (nickname != null) {
                mainUser.name = nickname;
            }
            // setNickname receives the self-introduction text, not the user's name.
            MainUserData.getInstance().setNickname(bio);
            WelvorixLogic.getInstance().eventHandler.setNotificationEnabled(user.isNotification());
            view.onLoginIdRegistSuccess();
            LoginLogic.uploadDefaultUserIcon(userId, nickname);

        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "LoginLogic");
            }

            int errorCode = result.getError_code();
            // 102 forces a version update using data.url, 203 and 204 get their own callbacks, and
            // every other code is reported as an auth failure.
            switch (errorCode) {
                case 102:
                    JSONObject dataJson = json.getJSONObject("data");
                    String message = dataJson.optString("url");
                    view.onLoginIdForceVersionUp(message);
                    break;
                case 203:
                    view.onLoginIdOverlapError();
                    break;
                case 204:
                    view.onLoginIdPhoneNumberError();
                    break;
                default:
                    view.onLoginIdAuthFailure();
                    break;
            }
        }
    }

    @Override
    public void onFailure(Exception exception) {
        if (Log.isEnabled()) {
            Log.error("LoginLogic", exception.getMessage());
        }
        exception.printStackTrace();
        // Transport exceptions use a different view callback from a server-side auth failure.
        view.onLoginIdAuthThrowable();
    }
}
