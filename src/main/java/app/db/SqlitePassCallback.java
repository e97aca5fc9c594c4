/*
 * Handles the reply to a database password request. The URL-decoded body is read as JSON, its
 * "ret" object decides success, and on success the password is stored in two places. A failed
 * request changes nothing, and so does a non-zero flag.
 */
package app.db;

import app.net.ResultCallback;
import app.storage.Log;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;

import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Answer to the password request that SqliteWrapper.getInstance() sends when no database password is stored:
 * sqlite_pass from data2 is saved with the login info and then set on SqliteWrapper, which ends its wait loop.
 */
public class SqlitePassCallback implements ResultCallback {

    @Override
    public void onSuccess(String responseBody) throws Exception {
        String decoded = URLDecoder.decode(responseBody, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));

        // Any flag but 0 leaves the password unset, so getInstance() keeps waiting.
        if (result.getFlag() != 0) {
            if (Log.isEnabled()) Log.warn("SQLiteWrapper", "getPass error_code:" + result.getError_code());
            return;
        }

        String pass = json.getJSONObject("data2").getString("sqlite_pass");
        LoginLogic loginLogic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        // load runs before saveSqlitePassword, so the password is saved alongside the login info
        // that was already stored.
        loginLogic.load();
        loginLogic.saveSqlitePassword(pass);
        // The static field is assigned last, only after the password has been saved.
        SqliteWrapper.sqlitePassword = pass;
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
    }
}
