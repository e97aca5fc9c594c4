/*
 * Handles the friend-list reply for room-member settings. After URL-decoding and parsing, a zero
 * flag builds a list without the signed-in user or anyone the member view already marks as
 * selected, then shows that list. A nonzero flag goes to the version-check handler and, if
 * unhandled, calls onUserListBack on the view; transport failures do the same. Every view call is
 * skipped when memberView is null.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

/**
 * SettingRoomLogic の友達リスト取得応答。
 * 自分自身と選択済みのユーザーを除いて表示し、失敗時は onUserListBack を通知する。
 */
public class SettingRoomFriendResponse implements ResultCallback {
    public final SettingRoomLogic logic;

    public SettingRoomFriendResponse(SettingRoomLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        if (response == null)
            return;

        try {
            response = URLDecoder.decode(response, "UTF-8");
            JSONObject json = new JSONObject(response);

            ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));
            if (ret.getFlag() == 0) {
                JSONArray dataArray = json.getJSONArray("data");
                UserData[] users = UserData.fromJSONArray(dataArray);

                if (Log.isEnabled())
                    Log.log("SettingRoomLogic", "friend_num:" + users.length);

                // Checked after logging, so the count is recorded even when no view is attached;
                // the filtered list is then never built.
                if (logic.memberView == null)
                    return;

                ArrayList<UserData> friends = new ArrayList<UserData>();
                // Example: data [self, A selected, B] shows [B]; the remaining users keep the
                // order of the reply.
                for (UserData user : users) {
                    if (user.getId() == MainUserData.getInstance().userId) {
                        continue;
                    }
                    if (logic.memberView.isUserSelected(user.getId())) {
                        continue;
                    }
                    friends.add(user);
                }
                logic.memberView.showUserList(friends);
            } else {
                if (Log.isEnabled())
                    Log.log(
                            "SettingRoomLogic",
                            "error_code:" + ret.getError_code()
                                    + ", message:" + ret.getMessage());
                if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(),
                        json)) {
                    if (logic.memberView != null) {
                        logic.memberView.onUserListBack();
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onFailure(Exception exception) {
        exception.printStackTrace();

        if (logic.memberView != null) {
            logic.memberView.onUserListBack();
        }
    }
}
