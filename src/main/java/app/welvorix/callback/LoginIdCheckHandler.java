/*
 * Decodes the URL-encoded response and, on ret flag 0, adds every entry of data.login_ids to
 * logic.forbiddenLoginIds in upper case. An error flag is logged and passed to the version check,
 * and a request failure is only printed.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the login ID check: the server answers the login IDs already in use that start with the
 * prefix sent, and they are kept in upper case in the logic's forbiddenLoginIds, against which the
 * registration form checks the typed ID.
 */
public class LoginIdCheckHandler implements ResultCallback {
    public final LoginLogic logic;

    public LoginIdCheckHandler(LoginLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));

        if (result.getFlag() == 0) {
            JSONArray loginIds = json.getJSONObject("data").optJSONArray("login_ids");
            // optJSONArray returns null when "login_ids" is absent or not an array, and then
            // nothing is added.
            if (loginIds == null) {
                return;
            }
            for (int i = 0; i < loginIds.length(); i++) {
                // The root locale keeps the upper-casing independent of the device language, e.g.
                // "abc1" is stored as "ABC1"; entries are only added here, never removed.
                logic.forbiddenLoginIds.add(loginIds.getString(i).toUpperCase(Locale.ROOT));
            }
        } else {
            if (Log.isEnabled()) {
                Log.log("LoginLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());
            }
            VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
    }
}
