/*
 * A Runnable that decodes and parses a stored JSON reply when it runs. Any exception is caught and
 * printed, so a malformed reply is dropped without reaching WelvorixLogic.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

import app.storage.Log;

/**
 * Decodes a data reply and passes its data and data2 arrays on to WelvorixLogic.
 */
public class ReceivedDataTask implements Runnable {
    public final WelvorixLogic welvorixLogic;
    public final String json;

    public ReceivedDataTask(WelvorixLogic welvorixLogic, String str) {
        this.welvorixLogic = welvorixLogic;
        this.json = str;
    }

    @Override
    public void run() {
        try {
            String decoded = URLDecoder.decode(this.json, "UTF-8");

            JSONObject jSONObject = new JSONObject(decoded);
            ResultData resultDataFromJSON = ResultData.fromJSON(jSONObject.getJSONObject("ret"));
            if (resultDataFromJSON.getFlag() == 0) {
                JSONArray jSONArray = jSONObject.getJSONArray("data");
                // Both arrays are required; a reply missing either one throws JSONException, and
                // nothing is applied.
                JSONArray jSONArray2 = jSONObject.getJSONArray("data2");
                // The arguments are passed in reverse of reading order: data2 comes before data in
                // applyReceivedArrays.
                WelvorixLogic.applyReceivedArrays(this.welvorixLogic, jSONArray2, jSONArray);
                return;
            }

            // A non-zero flag only logs, and only when logging is enabled.
            if (Log.isEnabled()) {
                Log.log("WelvorixLogic", "error_code:" + resultDataFromJSON.getError_code() + ", message:" + resultDataFromJSON.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
