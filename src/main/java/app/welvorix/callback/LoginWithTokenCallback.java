/*
 * Handles the reply to a token-based login. On success it optionally re-saves credentials, stores
 * the SQLite password and image-encryption flag, syncs the user's icon against the saved one,
 * installs the server's session public key, then copies name, self-introduction, coin and hidden
 * state into MainUserData and calls onAuthSuccess. Error codes 102 and 103 get version-update and
 * maintenance callbacks; other codes reach the view as text, and transport failures go to onError
 * with the exception.
 */
package app.welvorix.callback;

import app.util.AppUtils;
import app.model.ConnectionListener;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;
import com.veldevo.welvorix.core.userdata.LoginInfo;

import java.net.URLDecoder;

import org.json.JSONObject;

public class LoginWithTokenCallback implements ResultCallback {

    public final LoginLogic logic;
    /**
     * When true, credentials are saved again, with the stored login info's phone number passed in
     * the slot the email login fills with the password.
     */
    public final boolean shouldSync;
    public final String email;
    public final String token;
    public final ConnectionListener view;

    public LoginWithTokenCallback(LoginLogic logic, boolean shouldSync, String email, String token, ConnectionListener view) {
        this.logic = logic;
        this.shouldSync = shouldSync;
        this.email = email;
        this.token = token;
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
                Log.log("LoginLogic", "mainUserId: " + userId);
                Log.log("LoginLogic", "name: " + AppUtils.normalizeString(nickname));
                Log.log("LoginLogic", "selfIntro: " + bio);
                Log.log("LoginLogic", "coin: " + user.getCoin());
                Log.log("LoginLogic", "hidden: " + user.isHidden());
                Log.log("LoginLogic", "iconPath: " + user.getIconPath());
            }

            // Fetched whether or not shouldSync is set; only its phone number is used, and only
            // when syncing.
            LoginInfo loginInfo = logic.getLoginInfo();
            if (shouldSync) {
                logic.saveLoginCredentials(email, loginInfo.getPhoneNumber(), token, userId);
            }

            JSONObject data2 = json.getJSONObject("data2");
            if (Log.isEnabled()) {
                Log.log("LoginLogic", "sqlite_pass: (hidden)");
                Log.log("LoginLogic", "image_encrypt: " + data2.getInt("image_encrypt"));
            }

            logic.saveSqlitePassword(data2.getString("sqlite_pass"));
            // getInt throws when image_encrypt is absent, so a missing flag aborts the rest of the
            // login handling here.
            ImageManager.useRelease = data2.getInt("image_encrypt") != 0;

            // Icon sync runs only when saved user info exists; a null or empty server icon path
            // uploads a default icon instead.
            if (logic.userInfo != null) {
                String iconPath = user.getIconPath();
                if (iconPath != null && !iconPath.isEmpty()) {
                    String savedPath = logic.userInfo.getIconPath();
                    // For example, saved x.png and server y.png save and load y.png, while saved
                    // y.png and server y.png do nothing; savedPath must be non-null here.
                    if (savedPath.isEmpty() || !savedPath.equals(iconPath)) {
                        logic.saveIconPath(iconPath);
                        ImageManager.loadStampImage(userId, iconPath, null);
                    }
                } else {
                    LoginLogic.uploadDefaultUserIcon(userId, nickname);
                }
            }

            String publicKey = data2.optString("welvorix_session_key");
            if (publicKey != null) {
                // Only key type 2 is accepted; any other type throws, so MainUserData is not
                // updated and onAuthSuccess is never called.
                int keyType = data2.getInt("welvorix_session_key_type");
                if (keyType == 2) {
                    AppUtils.welvorixNative.setServerPublicKeyEncrypter(publicKey, (byte) keyType);
                } else {
                    throw new RuntimeException("server key type (" + keyType + ") not equal to app key type (2)");
                }
            }

            MainUserData.getInstance().setUserId(userId);
            MainUserData mainUser = MainUserData.getInstance();
            // The normalized form is stored, matching what was logged; a null result keeps the
            // current name.
            String normalizedName = AppUtils.normalizeString(nickname);
            if (normalizedName != null) {
                mainUser.name = normalizedName;
            }
            MainUserData.getInstance().setNickname(bio);
            MainUserData.getInstance().setCoin(user.getCoin());
            MainUserData.getInstance().hidden = user.isHidden();
            WelvorixLogic.getInstance().eventHandler.setNotificationEnabled(user.isNotification());

            // onAuthSuccess signals a completed login to the view.
            view.onAuthSuccess();
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "LoginLogic");
            }

            int errorCode = result.getError_code();
            switch (errorCode) {
                case 102:
                    JSONObject dataJson = json.getJSONObject("data");
                    String message = dataJson.optString("url");
                    view.onForceVersionUp(message);
                    break;
                // 103 is reported through onMaintenance instead of as an error.
                case 103:
                    view.onMaintenance();
                    break;
                default:
                    // Unmapped codes reach the view as one string, e.g. code 7 with message m
                    // gives "LoginLogic error_code:7, message:m".
                    view.onText(AppUtils.newBuilderWith("LoginLogic error_code:")
                            .append(result.getError_code())
                            .append(", message:")
                            .append(result.getMessage())
                            .toString());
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
        // The exception itself is passed on so the view can tell transport failures from server
        // error codes.
        view.onError(exception);
    }
}
