/*
 * Handles the server reply that saves the room selection held in a GcmSettingLogic. The body is
 * URL-decoded, parsed and judged by the flag in its "ret" object. On 0 the listener is told to
 * clear and is then handed the holder's flag and both id lists. An error or a failed request sends
 * it back with onRoomSelectBack, unless the version check takes the error first.
 */
package app.welvorix.callback;

import app.callback.RoomSelectListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * GCM設定リクエスト
 */
public class GcmSettingRequest implements ResultCallback {

    public final GcmSettingLogic settingHolder;

    public GcmSettingRequest(GcmSettingLogic settingHolder) {
        this.settingHolder = settingHolder;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        if (null == response) {
            return;
        }
        try {
            String urlDecoded = URLDecoder.decode(response, "UTF-8");
            JSONObject json = new JSONObject(urlDecoded);

            JSONObject ret = json.getJSONObject("ret");

            ResultData result = ResultData.fromJSON(ret);

            if (result.getFlag() == 0) {
                if (settingHolder.callback != null) {
                    // onRoomSelectClear runs before updateRoomSelection, and the lists passed are
                    // the holder's own live lists, not copies.
                    settingHolder.callback.onRoomSelectClear();
                    settingHolder.callback.updateRoomSelection(settingHolder.flagged, settingHolder.addedIds, settingHolder.removedIds);
                }
            } else {
                if (Log.isEnabled()) {
                    Log.log("SettingGcmLogic",
                            "error_code:" + result.getError_code() + ", message:" + result.getMessage());
                }

                if (VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                    return;
                }

                if (settingHolder.callback != null) {
                    settingHolder.callback.onRoomSelectBack();
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        // The field is read once into a local so the check and the call see the same listener.
        final RoomSelectListener callback = settingHolder.callback;
        if (null != callback) {
            callback.onRoomSelectBack();
        }
    }

}
