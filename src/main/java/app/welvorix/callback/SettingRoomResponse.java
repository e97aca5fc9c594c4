/*
 * Handles the reply to a room-settings save. On a zero flag with a view attached, it calls
 * sendSettings and then gives the view the room's id and the name held by this callback. An error
 * the version-check handler does not take, or a transport failure, calls sendSettings whether or
 * not a view is attached.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

/**
 * 部屋設定応答コールバック。
 *
 * <p>成功時は {@link SettingRoomLogic#sendSettings()} の後に {@code view} へ部屋IDと名前を通知する。
 * 失敗時はバージョンチェックで処理されなかった場合のみ {@link SettingRoomLogic#sendSettings()} を呼ぶ。</p>
 */
public class SettingRoomResponse implements ResultCallback {
    public final SettingRoomLogic logic;
    public final String name;

    public SettingRoomResponse(SettingRoomLogic logic, String name) {
        this.logic = logic;
        this.name = name;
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
                // With no view attached, a successful save calls neither sendSettings nor
                // updateRoomName.
                if (logic.view != null) {
                    // sendSettings runs before updateRoomName, so the view learns of the name only
                    // after that call returns.
                    logic.sendSettings();
                    logic.view.updateRoomName(logic.room.getId(), name);
                }
            } else {
                if (Log.isEnabled())
                    Log.log(
                            "SettingRoomLogic",
                            "error_code:" + ret.getError_code()
                                    + ", message:" + ret.getMessage());
                if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(),
                        json)) {
                    logic.sendSettings();
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onFailure(Exception exception) {
        // Called before the stack trace is printed, so a transport failure reaches sendSettings in
        // the same way as an unhandled error reply.
        logic.sendSettings();
        exception.printStackTrace();
    }
}
