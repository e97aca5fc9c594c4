/*
 * Handles a response listing users by caching the first one with the logic listener and starting
 * its icon load. The body is URL-decoded and parsed. On a ret flag of 0, users[0] from the data
 * array is given relation 1, passed to cacheUserData if a listener is set, and handed to
 * ImageManager.loadStampImage with no completion callback. Errors are only logged and offered to
 * VersionCheckListenerManager, and nothing is reported back on failure.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.PresentHistoryLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresentHistoryHandler implements ResultCallback {
    public final PresentHistoryLogic logic;
    public PresentHistoryHandler(PresentHistoryLogic logic) {
        this.logic = logic;
    }
    @Override
    public void onSuccess(String rsp) throws Exception {
        // A null response is ignored, and no log entry is written.
        if (rsp == null) return;
        try {
            String res = URLDecoder.decode(rsp, "UTF-8");

            JSONObject json = new JSONObject(res);
            JSONObject retJson = json.getJSONObject("ret");
            ResultData result = ResultData.fromJSON(retJson);
            if (result.getFlag() == 0) {
                JSONArray usersJson = json.getJSONArray("data");
                UserData[] users = UserData.fromJSONArray(usersJson);
                if(Log.isEnabled())Log.log("PresentHistoryLogic", "friend_num:" + users.length);
                // An empty data array does nothing, and no listener is told.
                if (users.length > 0) {
                    UserData target = users[0];
                    target.setRelation(1);
                    if (logic.listener != null) logic.listener.cacheUserData(target);
                    // アイコン画像を読み込む
                    long uid = target.getId();
                    String path = target.getIconPath();
                    // Only a null path skips the load; an empty path is still passed on, unlike in
                    // AddFriendHandler, which also checks isEmpty.
                    if (path != null) ImageManager.loadStampImage(uid, path, null);
                }
            } else {
                if (Log.isEnabled()) Log.log("PresentHistoryLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());
                // The handled result is discarded because this handler has no fallback error path.
                VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
            }
        } catch (Exception e) {
            throw e;
        }
    }
    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
    }
}
