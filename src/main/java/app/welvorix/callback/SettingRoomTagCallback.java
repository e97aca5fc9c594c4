/*
 * Handles a tag reply for SettingRoomLogic's current room. On success, the whitespace-separated
 * value under the room's id is added to its tags, and the room is passed to the view's
 * onSettingRoomDelete. Error replies and failed requests call onSettingRoomSaved, unless the
 * version check consumes the error code.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

public class SettingRoomTagCallback implements ResultCallback {
    public final SettingRoomLogic logic;

    public SettingRoomTagCallback(SettingRoomLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String str) throws Exception {
        if (str == null) {
            return;
        }
        try {
            str = URLDecoder.decode(str, "UTF-8");

            JSONObject jSONObject = new JSONObject(str);
            ResultData resultDataFromJSON = ResultData.fromJSON(jSONObject.getJSONObject("ret"));
            if (resultDataFromJSON.getFlag() == 0) {
                JSONObject jSONObject2 = jSONObject.getJSONObject("data");
                // Unlike ngWords in SettingRoomMemberCallback, tags are added without clearing,
                // and a missing entry adds none.
                if (jSONObject2.has(logic.currentRoom.getId() + "")) {
                    String obj = jSONObject2.get(logic.currentRoom.getId() + "").toString();
                    for (String str2 : obj.split("[\\s]+")) {
                        logic.currentRoom.addTag(str2);
                    }
                }
                // The view is told even when the reply held no entry for this room.
                if (logic.view != null) {
                    logic.view.onSettingRoomDelete(logic.currentRoom);
                    return;
                }
                return;
            }

            if (Log.isEnabled()) {
                Log.log("SettingRoomLogic", "error_code:" + resultDataFromJSON.getError_code() + ", message:" + resultDataFromJSON.getMessage());
            }

            // The version check runs first, so it applies even when no view is attached.
            if (VersionCheckListenerManager.handleVersionResponse(resultDataFromJSON.getError_code(), jSONObject) || logic.view == null) {
                return;
            }

            logic.view.onSettingRoomSaved();
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onFailure(Exception exc) {
        exc.printStackTrace();
        if (logic.view != null) {
            logic.view.onSettingRoomSaved();
        }
    }
}
