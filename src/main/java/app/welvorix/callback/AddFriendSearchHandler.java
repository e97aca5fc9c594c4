/*
 * Handles the server reply to a friend search and turns the returned users into the list shown by
 * the AddFriendLogic's logicListener. After URL-decoding and JSON parsing, a zero "ret" flag means
 * "data" holds an array of users. That array is filtered, its icons are requested, and it is
 * passed on. An empty result or a server error is reported as ZERO_KEYWORD, and a network failure
 * as CONNECT_ERROR. Each completed path clears logic.loading.
 */
package app.welvorix.callback;

import app.util.AppUtils;
import app.storage.Log;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.AddFriendLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class AddFriendSearchHandler implements ResultCallback {
    public final AddFriendLogic logic;

    public AddFriendSearchHandler(AddFriendLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
        if (result.getFlag() == 0) {
            UserData[] users = UserData.fromJSONArray(json.getJSONArray("data"));
            if (Log.isEnabled()) {
                AppUtils.logBuilderInt(AppUtils.newBuilderWith("user_num:"), users.length, "AddFriendLogic");
            }
            // Drops the signed-in user and, when friendIds is set, anyone already a friend. For
            // example, users A (a friend), B and the signed-in user leave only B. A null friendIds
            // keeps every other user.
            ArrayList<UserData> filtered = new ArrayList<>();
            if (this.logic.friendIds != null) {
                for (UserData u : users) {
                    if (!this.logic.friendIds.contains(u.getId()) && u.getId() != MainUserData.getInstance().userId) {
                        filtered.add(u);
                    }
                }
            } else {
                for (UserData u : users) {
                    if (u.getId() != MainUserData.getInstance().userId) {
                        filtered.add(u);
                    }
                }
            }
            if (filtered.size() > 0) {
                for (int i = 0; i < filtered.size(); i++) {
                    long userId = filtered.get(i).getId();
                    String iconPath = filtered.get(i).getIconPath();
                    // Only a null icon path is skipped here, and an empty path is still passed to
                    // loadStampImage. No completion Runnable is given, so the list is shown
                    // without waiting for icons.
                    if (iconPath != null) {
                        ImageManager.loadStampImage(userId, iconPath, null);
                    }
                }
                if (this.logic.logicListener != null) {
                    this.logic.logicListener.showFriendList(filtered);
                }
            } else {
                // A search that returns only friends or the signed-in user ends here too, the same
                // as an empty reply.
                AddFriendLogic.reportError(this.logic, AddFriendLogic.ERROR_TYPE.ZERO_KEYWORD);
            }
            this.logic.loading = false;
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "AddFriendLogic");
            }
            // A version-check takeover suppresses the error report, but loading is still cleared
            // below.
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                AddFriendLogic.reportError(this.logic, AddFriendLogic.ERROR_TYPE.ZERO_KEYWORD);
            }
            this.logic.loading = false;
        }
    }

    @Override
    public void onFailure(Exception error) {
        error.printStackTrace();
        AddFriendLogic.reportError(this.logic, AddFriendLogic.ERROR_TYPE.CONNECT_ERROR);
        this.logic.loading = false;
    }
}
