/*
 * Handles the server reply to a single-user lookup for adding a friend, and reports the outcome to
 * the AddFriendLogic's pendingListener. The reply is URL-decoded and parsed as JSON, and its "ret"
 * object decides success (flag 0), while its "data" object holds the user. A user already in
 * friendIds ends in onPageLoadStart. A new user is stored as targetUser and ends in onPageEmpty
 * once its icon is loaded. Server or network errors end in onPageNext, and each listener call is
 * skipped when pendingListener is null.
 */
package app.welvorix.callback;

import app.util.AppUtils;
import app.storage.Log;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.AddFriendLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class AddFriendDetailHandler implements ResultCallback {
    public final AddFriendLogic logic;

    public AddFriendDetailHandler(AddFriendLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
        if (result.getFlag() == 0) {
            UserData user = UserData.fromJSON(json.getJSONObject("data"));
            if (Log.isEnabled()) {
                Log.log("AddFriendLogic", AppUtils.newBuilderWith("user_id:").append(user.getId()).toString());
            }
            // A null friendIds counts as not a friend, so the lookup falls through to the new-user
            // branch.
            if (this.logic.friendIds != null && this.logic.friendIds.contains(user.getId())) {
                if (this.logic.pendingListener != null) {
                    this.logic.pendingListener.onPageLoadStart();
                }
            } else {
                // targetUser is set before the icon load starts, so it is already in place when
                // the completion Runnable runs.
                this.logic.targetUser = user;
                long cacheId = user.getId();
                String iconUrl = user.getIconPath();
                // A null or an empty icon path skips the image load and signals onPageEmpty at
                // once.
                if (iconUrl != null && !iconUrl.isEmpty()) {
                    ImageManager.loadStampImage(cacheId, iconUrl, new Runnable() {
                        @Override
                        public void run() {
                            // pendingListener is read again when the load finishes, so a listener
                            // cleared in the meantime is not called.
                            if (AddFriendDetailHandler.this.logic.pendingListener != null) {
                                AddFriendDetailHandler.this.logic.pendingListener.onPageEmpty();
                            }
                        }
                    });
                } else if (this.logic.pendingListener != null) {
                    this.logic.pendingListener.onPageEmpty();
                }
            }
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "AddFriendLogic");
            }
            // When handleVersionResponse returns true, the version check has taken over the error
            // and the page listener is not told.
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json) && this.logic.pendingListener != null) {
                this.logic.pendingListener.onPageNext();
            }
        }
    }

    @Override
    public void onFailure(Exception error) {
        error.printStackTrace();
        if (this.logic.pendingListener != null) {
            this.logic.pendingListener.onPageNext();
        }
    }
}
