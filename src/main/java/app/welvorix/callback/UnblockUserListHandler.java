/*
 * Loads the blocked-user list for a UserListHolder and hands it to its listener. A zero "ret" flag
 * means "data" holds the users, which are added, sorted by name, icon-preloaded and shown. A
 * server error or a network failure calls onUnblockError, unless the version check takes the error
 * over.
 */
package app.welvorix.callback;

import app.util.AppUtils;
import app.welvorix.data.UserNameComparator;
import app.storage.Log;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

public class UnblockUserListHandler implements ResultCallback {
    public final UserListHolder owner;

    public UnblockUserListHandler(UserListHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
        if (result.getFlag() == 0) {
            UserData[] users = UserData.fromJSONArray(json.getJSONArray("data"));
            if (Log.isEnabled()) {
                AppUtils.logBuilderInt(AppUtils.newBuilderWith("friend_num:"), users.length, "UnblockUserLogic");
            }
            // Users are appended to whatever owner.users already holds, and nothing here clears
            // it, so a second reply adds to the first.
            this.owner.users.addAll(Arrays.asList(users));
            if (this.owner.users.size() > 0) {
                // Sorting and preloading run only for a non-empty list. preloadUserIcons gets a
                // new ArrayList copy, so later changes to owner.users do not alter the list it was
                // given.
                Collections.sort(this.owner.users, new UserNameComparator());
                ImageManager.preloadUserIcons(new ArrayList<UserData>(this.owner.users), 0);
            }
            // The listener is called even when the list is empty.
            if (this.owner.listener != null) {
                this.owner.listener.showUsers(this.owner.users);
            }
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "UnblockUserLogic");
            }
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json) && this.owner.listener != null) {
                this.owner.listener.onUnblockError();
            }
        }
    }

    @Override
    public void onFailure(Exception error) {
        error.printStackTrace();
        if (this.owner.listener != null) {
            this.owner.listener.onUnblockError();
        }
    }
}
