/*
 * Handles the reply to a report request for StartupDataLoader. A success whose "data" holds both
 * report_id and report_at is passed to applyReportLogs; any other success changes nothing. Error
 * replies are logged and given to the version check, and failures are only printed.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;

public class ReportCallback implements ResultCallback {
    public final StartupDataLoader startupDataLoader;

    public ReportCallback(StartupDataLoader startupDataLoader) {
        this.startupDataLoader = startupDataLoader;
    }

    @Override
    public void onSuccess(String str) throws Exception {
        String decoded = URLDecoder.decode(str, "UTF-8");

        JSONObject jSONObject = new JSONObject(decoded);
        ResultData resultDataFromJSON = ResultData.fromJSON(jSONObject.getJSONObject("ret"));
        if (resultDataFromJSON.getFlag() == 0) {
            JSONObject jSONObject2 = jSONObject.getJSONObject("data");
            // A success missing either key is ignored silently, and the loader is not touched.
            if (jSONObject2.has("report_id") && jSONObject2.has("report_at")) {
                StartupDataLoader.applyReportLogs(startupDataLoader, jSONObject2);
                return;
            }
            return;
        }

        if (Log.isEnabled()) {
            AppUtils.logResult(resultDataFromJSON, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");
        }

        // The version check's result is not used, since no further handling follows either way.
        VersionCheckListenerManager.handleVersionResponse(resultDataFromJSON.getError_code(), jSONObject);
    }

    @Override
    public void onFailure(Exception exc) {
        exc.printStackTrace();
    }
}
