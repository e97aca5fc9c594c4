/*
 * Finishes the startup request that fetches recommended users for StartupDataLoader. On a ret flag
 * of 0 or 2000, the data array goes to applyRecommendedUsers. On every outcome, the owner's
 * requestFailed is set to false and listFailed to true before anyone is notified. Notification
 * then goes to the SignalK listener with the owner's friend and request lists, or, when no
 * listener was given, to completeLoadIfReady with the PresentListener fallback. A server error
 * that VersionCheckListenerManager handles skips notification.
 */
package app.welvorix.callback;

import app.model.PresentListener;
import app.model.SignalK;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartCheckHandler implements ResultCallback {
    public final StartupDataLoader owner;
    public final SignalK listener;
    public final PresentListener fallback;

    public StartCheckHandler(StartupDataLoader startupDataLoader, SignalK listener, PresentListener fallback) {
        this.owner = startupDataLoader;
        this.listener = listener;
        this.fallback = fallback;
    }

    @Override
    public void onSuccess(String rsp) throws Exception {
        String res = URLDecoder.decode(rsp, "UTF-8");
        JSONObject json = new JSONObject(res);

        JSONObject retJson = json.getJSONObject("ret");
        ResultData result = ResultData.fromJSON(retJson);

        // 2000 も成功として扱う
        if (result.getFlag() == 0 || result.getFlag() == 2000) {
            JSONArray msg = json.getJSONArray("data");
            owner.applyRecommendedUsers(msg);
            // Both flags are set after the data is applied and before any callback, so whoever is
            // notified next sees the new values.
            owner.requestFailed = false;
            owner.listFailed = true;
            if (listener != null) {
                ArrayList<UserData> result1 = owner.getFriendUserList();
                ArrayList<UserData> result2 = owner.getRequestUserList();
                listener.onUserListLoaded(result1, result2);
            } else {
                StartupDataLoader.completeLoadIfReady(owner, fallback);
            }
        } else {
            if (Log.isEnabled()) AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");
            // The flags change before the version check, so they are updated even when the error
            // is handled and nobody is notified.
            owner.requestFailed = false;
            owner.listFailed = true;
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                if (listener != null) {
                    // Nothing was applied on this path, so the owner's lists are passed as they
                    // already stand.
                    ArrayList<UserData> result1 = owner.getFriendUserList();
                    ArrayList<UserData> result2 = owner.getRequestUserList();
                    listener.onUserListLoaded(result1, result2);
                } else {
                    StartupDataLoader.completeLoadIfReady(owner, fallback);
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        // A transport failure sets the same flags and notifies in the same way as an unhandled
        // server error.
        owner.requestFailed = false;
        owner.listFailed = true;
        if (listener != null) {
            ArrayList<UserData> result1 = owner.getFriendUserList();
            ArrayList<UserData> result2 = owner.getRequestUserList();
            listener.onUserListLoaded(result1, result2);
        } else {
            StartupDataLoader.completeLoadIfReady(owner, fallback);
        }
    }
}
