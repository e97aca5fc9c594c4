/*
 * Handles the room-position reply in the startup sequence. On a zero flag it spreads data into the
 * loader's role lists, marks the loader as loaded and moves on to fetchUserSettings. Errors the
 * version-check handler does not take, and transport failures, also move on to fetchUserSettings
 * but leave loaded unchanged, so startup continues without the role lists.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.PresentListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;

/**
 * ルーム位置情報応答コールバック。
 *
 * <p>成功時は {@code data} を
 * {@link StartupDataLoader#applyRoleLists(StartupDataLoader, org.json.JSONObject)} で各リストへ展開し、
 * loaded=true で次の {@link StartupDataLoader#fetchUserSettings(StartupDataLoader, PresentListener)} に進む。
 * 失敗時はエラー内容を記録し、バージョンチェックで処理されなかった場合に fetchUserSettings へ進む。</p>
 */
public class RoomPosResponse implements ResultCallback {
    public final StartupDataLoader roomLogic;
    public final PresentListener listener;

    public RoomPosResponse(StartupDataLoader roomLogic, PresentListener listener) {
        this.roomLogic = roomLogic;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        response = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(response);

        ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));
        if (ret.getFlag() == 0) {
            JSONObject data = json.getJSONObject("data");

            if (Log.isEnabled())
                Log.log("StartCheckLogic", AppUtils.newBuilderWith("room_pos_data:").append(data.toString()).toString());

            StartupDataLoader.applyRoleLists(roomLogic, data);

            // Set after applyRoleLists so that loaded becomes true only once the lists are filled,
            // and before fetchUserSettings so that it is already true when the next step runs.
            roomLogic.loaded = true;

            StartupDataLoader.fetchUserSettings(roomLogic, listener);
        } else {
            if (Log.isEnabled())
                AppUtils.logResult(ret, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");

            if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), json)) {
                StartupDataLoader.fetchUserSettings(roomLogic, listener);
            }
        }
    }

    @Override
    public void onFailure(Exception exception) {
        exception.printStackTrace();

        StartupDataLoader.fetchUserSettings(roomLogic, listener);
    }
}
