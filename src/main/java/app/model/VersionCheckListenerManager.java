/*
 * Holds process-wide static login and version state that request code adds to outgoing JSON
 * parameters, and turns three server error codes into app-wide reactions. Response handlers pass a
 * failed result's error code to handleVersionResponse. For 102, 103 and 208 it stops and resets
 * the WelvorixLogic singleton, tells the single registered VersionCheckListener, and reports the
 * code as handled so the caller skips its own error path. Every field is public static and shared
 * by all callers, and this class does no synchronization.
 */
package app.model;

import app.welvorix.callback.WelvorixLogic;
import app.storage.Log;

import com.veldevo.welvorix.core.builder.ApplicationBuildManager;

import crypto.text.TextUtils2;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckListenerManager {
    public static int version;
    public static String loginId;
    public static String loginPassword;
    public static VersionCheckListener versionListener;

    public static void setLogin(String id, String password) {
        loginId = id;
        // The password is kept only after passing through TextUtils2.md5; a null password stays
        // null, which is how the 208 branch clears the login.
        loginPassword = password == null ? null : TextUtils2.md5(password);
    }

    public static void addCommonParams(JSONObject params) throws JSONException {
        params.put("os", ApplicationBuildManager.buildOs.getIndex());
        // A version of zero or below is left out, so the key is sent only once the version has
        // been set to a positive number.
        if (version > 0) {
            params.put("version", version);
        }

        addLoginParams(params);
    }

    public static void addLoginParams(JSONObject params) throws JSONException {
        // Both values must be non-null and non-empty; if either is missing, neither key is added
        // and the request carries no login at all.
        if (loginId != null && !loginId.isEmpty() && loginPassword != null && !loginPassword.isEmpty()) {
            params.put("login_id", loginId);
            params.put("login_password", loginPassword);
        }
    }

    /**
     * Returns true for exactly 102, 103 and 208, even when no listener is registered and nothing
     * else happens; callers read true as already handled.
     */
    public static boolean handleVersionResponse(int errorCode, JSONObject response) {
        switch (errorCode) {
            case 102:
                String url = null;
                // If the data object is missing or malformed, url stays null; if only the url key
                // is absent, optString gives an empty string.
                try {
                    JSONObject data = response.getJSONObject("data");
                    url = data.optString("url");
                } catch (JSONException e) {
                }

                if (Log.isEnabled()) Log.log("VersionCheckListenerManager", "onForceVersionUp " + url);

                // With no listener registered, the logic is neither stopped nor reset, yet the
                // code is still reported as handled.
                if (versionListener != null) {
                    WelvorixLogic.getInstance().stop();
                    WelvorixLogic.getInstance().reset();
                    versionListener.onForceUpdate(url);
                }
                return true;
            case 103:
                if (Log.isEnabled()) Log.log("VersionCheckListenerManager", "onMaintenance");

                if (versionListener != null) {
                    WelvorixLogic.getInstance().stop();
                    WelvorixLogic.getInstance().reset();
                    versionListener.onMaintenance();
                }
                return true;
            case 208:
                if (Log.isEnabled()) Log.log("VersionCheckListenerManager", "onUserAuthFailed");

                if (versionListener != null) {
                    WelvorixLogic.getInstance().stop();
                    WelvorixLogic.getInstance().reset();
                    // Credentials are cleared before the listener runs, so later addLoginParams
                    // calls send no login keys.
                    setLogin(null, null);
                    versionListener.onAuthFailed();
                }
                return true;
            default:
                return false;
        }
    }
}
