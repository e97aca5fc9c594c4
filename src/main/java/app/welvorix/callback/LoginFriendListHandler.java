/*
 * Keeps the LoginLogic's phoneNumberHistory in step with the server's list, replacing it on
 * success and emptying it on failures.
 */
package app.welvorix.callback;

import app.util.AppUtils;
import app.storage.Log;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;

import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 로그인 화면의 목록 응답 처리.
 * 받은 문자열 목록을 대문자로 변환하여 저장. 실패 시 목록 초기화.
 */
public class LoginFriendListHandler implements ResultCallback {
    public final LoginLogic owner;

    public LoginFriendListHandler(LoginLogic owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
        if (result.getFlag() == 0) {
            JSONArray dataArray = json.getJSONArray("data");
            // Clearing first makes the reply replace the stored list rather than extend it. An
            // empty "data" array leaves the history empty.
            this.owner.phoneNumberHistory.clear();
            for (int i = 0; i < dataArray.length(); i++) {
                this.owner.phoneNumberHistory.add(dataArray.getString(i).toUpperCase());
            }
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "LoginLogic");
            }
            // When the version check takes over the error, the existing history is kept, and any
            // other server error empties it.
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                this.owner.phoneNumberHistory.clear();
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        if (Log.isEnabled()) {
            Log.error("LoginLogic", e.getMessage());
        }
        e.printStackTrace();
        // A network failure empties the history the same way, after logging the message when
        // logging is on.
        this.owner.phoneNumberHistory.clear();
    }
}
