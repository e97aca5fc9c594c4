/*
 * Handles the server reply to the friend-list request in the startup sequence. It URL-decodes and
 * parses the JSON. On a zero flag it marks each friend with relation 1, stores them in the
 * loader's cache and asks the loader to fetch their icons, notifying the PresentListener when that
 * fetch reports back. On a nonzero flag the error code goes to the version-check handler first,
 * and the listener is notified only if that handler declines it. A transport failure notifies the
 * listener directly, so the chain advances on every path except a handled version response or an
 * exception thrown while parsing.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.BinaryListener;
import app.model.PresentListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;

/**
 * 友達一覧応答コールバック。
 *
 * <p>応答の友達リストをローカルキャッシュへ書き込んでからアイコン取得に進み、完了で
 * {@link PresentListener} を通知する。失敗時はバージョンチェックで処理されなかった場合のみ
 * {@link PresentListener} を通知する。</p>
 */
public class FriendListResponse implements ResultCallback {
    public final StartupDataLoader roomLogic;
    public final PresentListener listener;

    public FriendListResponse(StartupDataLoader roomLogic, PresentListener listener) {
        this.roomLogic = roomLogic;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        response = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(response);

        ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));
        if (ret.getFlag() == 0) {
            JSONArray dataArray = json.getJSONArray("data");
            UserData[] friends = UserData.fromJSONArray(dataArray);

            if (Log.isEnabled())
                AppUtils.logBuilderInt(AppUtils.newBuilderWith("friend_num:"), friends.length, "StartCheckLogic");

            ArrayList<UserData> models = new ArrayList<UserData>();
            // With no cache store, models stays empty and fetchUserIcons is still called with an
            // empty list, so the listener is still notified through that call's completion.
            if (roomLogic.cacheStore != null) {
                for (UserData user : friends) {
                    user.setRelation(1);
                    roomLogic.cacheStore.saveUserData(user);
                    models.add(user);
                }
            }

            // Index 0 starts the fetch at the first friend; the bytes given to onBytes are
            // ignored, because this listener serves only as a completion signal.
            roomLogic.fetchUserIcons(models, 0, new BinaryListener() {
                @Override
                public void onBytes(byte[] bytes) {
                    if (listener != null) {
                        listener.onPresent();
                    }
                }
            });
        } else {
            if (Log.isEnabled())
                AppUtils.logResult(ret, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");
            if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), json)) {
                if (listener != null) {
                    listener.onPresent();
                }
            }
        }
    }

    @Override
    public void onFailure(Exception exception) {
        exception.printStackTrace();
        if (listener != null) {
            listener.onPresent();
        }
    }
}
