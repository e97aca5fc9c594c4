/*
 * Confirms a list update during startup. When the server's "ret" flag is 0, the items the handler
 * was built with, and not anything from the reply, are saved through the owner's cacheStore.
 * Server errors are logged and passed to the version check, whose result is ignored, and network
 * failures only print the stack trace.
 */
package app.welvorix.callback;

import app.util.AppUtils;
import app.storage.Log;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;

import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONObject;

public class ListResponseHandler implements ResultCallback {
    public final StartupDataLoader owner;
    public final List items;

    public ListResponseHandler(StartupDataLoader owner, List items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
        if (result.getFlag() == 0) {
            // A null cacheStore skips the save without any signal.
            if (this.owner.cacheStore != null) {
                this.owner.cacheStore.saveFriends(this.items);
            }
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");
            }
            VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
        }
    }

    @Override
    public void onFailure(Exception error) {
        error.printStackTrace();
    }
}
