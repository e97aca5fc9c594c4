/*
 * Handles the server reply listing stamps for a StampTasteHolder. The body is URL-decoded and
 * parsed. On a 0 flag the "data" array becomes StampData objects that replace the holder's list,
 * which is then shown through its listener. Other flags and transport failures report a connection
 * error unless the version check handles the code.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * スタンプ一覧リクエスト
 */
public class StampTasteRequest implements ResultCallback {
    public final StampTasteHolder stampTasteHolder;

    public StampTasteRequest(StampTasteHolder stampTasteHolder) {
        this.stampTasteHolder = stampTasteHolder;
    }

    @Override
    public void onSuccess(String responseStr) throws Exception {
        if (null == responseStr) {
            return;
        }

        try {
            String urlDecoded = URLDecoder.decode(responseStr, "UTF-8");

            JSONObject response = new JSONObject(urlDecoded);

            JSONObject ret = response.getJSONObject("ret");
            ResultData result = ResultData.fromJSON(ret);

            if (result.getFlag() == 0) {
                JSONArray dataArray = response.getJSONArray("data");
                StampData[] stamps = StampData.fromJSONArray(dataArray);

                if (Log.isEnabled()) {
                    Log.log("StampTasteLogic",
                            "stamp_num:" + stamps.length);
                }

                // The list is cleared and refilled in place rather than replaced, so anyone
                // holding the holder's list sees the new contents; an empty array leaves it empty,
                // and it is still shown.
                stampTasteHolder.stamps.clear();
                stampTasteHolder.stamps.addAll(Arrays.asList(stamps));

                // The stamps are stored even when no listener is attached, so a listener
                // registered later can read them from the holder.
                if (null != stampTasteHolder.callback) {
                    stampTasteHolder.callback.showStamps(stampTasteHolder.stamps);
                }
            } else {
                if (Log.isEnabled()) {
                    Log.log("StampTasteLogic",
                            "error_code:" + result.getError_code()
                                    + ", message:" + result.getMessage());
                }
                if (VersionCheckListenerManager.handleVersionResponse(result.getError_code(), response)) {
                    return;
                }
                if (null != stampTasteHolder.callback) {
                    stampTasteHolder.callback.showConnectionError();
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        if(null != stampTasteHolder.callback) {
            stampTasteHolder.callback.showConnectionError();
        }
    }


}
