/*
 * Parses a friend lookup response and hands the found user to the AddFriendLogic listener, loading
 * the user's icon first when there is one. The raw reply is URL-decoded as UTF-8 and parsed as
 * JSON, and a flag of 0 in the ret object means success. On success, the user from data is checked
 * against logic.friendIds, stored as logic.targetUser, and passed to onFriendFavorite, either at
 * once or from the icon load callback. Every failure ends in AddFriendLogic.reportError, except
 * server codes that VersionCheckListenerManager has already handled.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.callback.AddFriendListener;
import app.util.AppUtils;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.AddFriendLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class AddFriendHandler implements ResultCallback {
    public final AddFriendLogic logic;

    public AddFriendHandler(AddFriendLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String rsp) throws Exception {
        // The whole body is URL-decoded before parsing, so any plus sign in the raw text becomes a
        // space.
        String res = URLDecoder.decode(rsp, "UTF-8");
        JSONObject json = new JSONObject(res);

        JSONObject retJson = json.getJSONObject("ret");
        ResultData result = ResultData.fromJSON(retJson);

        if (result.getFlag() == 0) {
            JSONObject data = json.getJSONObject("data");
            UserData target = UserData.fromJSON(data);
            if (Log.isEnabled()) Log.log("AddFriendLogic", AppUtils.newBuilderWith("user_id:").append(target.getId()).toString());

            // すでに友達の場合
            ArrayList<Long> friendIds = logic.friendIds;
            // When friendIds is null, the duplicate check is skipped; a match reports
            // ALREADY_FRIEND and leaves targetUser unchanged.
            if (friendIds != null && friendIds.contains(target.getId())) {
                AddFriendLogic.reportError(logic, AddFriendLogic.ERROR_TYPE.ALREADY_FRIEND);
                return;
            }

            // Set before the icon load because the Runnable reads logic.targetUser when it runs,
            // not the local variable.
            logic.targetUser = target;
            // アイコン画像の取得
            long uid = target.getId();
            String path = target.getIconPath();
            // Both a null path and an empty path notify the listener right away, without loading
            // an icon.
            if (path == null || path.isEmpty()) {
                AddFriendListener listener = logic.logicListener;
                if (listener != null) listener.onFriendFavorite(logic.targetUser);
            } else {
                // With an icon path, the listener hears nothing until loadStampImage runs this
                // Runnable, and the listener field is read again at that point.
                ImageManager.loadStampImage(uid, path, new Runnable() {
                    @Override
                    public void run() {
                        AddFriendListener listener = logic.logicListener;
                        if (listener != null) listener.onFriendFavorite(logic.targetUser);
                    }
                });
            }
        } else {
            if (Log.isEnabled()) AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "AddFriendLogic");
            boolean isErrorHandled = VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
            // Every unhandled error code is reported as INVALID_ONE_TIME_ID, whatever the actual
            // code was.
            if (!isErrorHandled) AddFriendLogic.reportError(logic, AddFriendLogic.ERROR_TYPE.INVALID_ONE_TIME_ID);
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        // A transport failure also ends as INVALID_ONE_TIME_ID, the same as a server error.
        AddFriendLogic.reportError(logic, AddFriendLogic.ERROR_TYPE.INVALID_ONE_TIME_ID);
    }
}
