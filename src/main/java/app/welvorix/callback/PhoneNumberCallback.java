/*
 * Reports the result of a user phone-number request to a UserListener. A flag of 0 in "ret" hands
 * the captured UserData and isNew flag to onUserChanged. An error reply or a failed request calls
 * onUsersLoaded instead, except when the version check consumes the error code.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.UserListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;

public final class PhoneNumberCallback implements ResultCallback {
    public final UserListener listener;
    public final UserData userData;
    public final boolean isNew;

    public PhoneNumberCallback(UserListener listener, UserData userData, boolean isNew) {
        this.listener = listener;
        this.userData = userData;
        this.isNew = isNew;
    }

    @Override
    public void onSuccess(String str) throws Exception {
        // A null body is not guarded here; decoding and parse errors propagate to the caller.
        String decoded = URLDecoder.decode(str, "UTF-8");

        JSONObject jSONObject = new JSONObject(decoded);
        ResultData resultDataFromJSON = ResultData.fromJSON(jSONObject.getJSONObject("ret"));
        if (resultDataFromJSON.getFlag() == 0) {
            // The listener may be null; each path checks it before calling.
            if (this.listener != null) {
                this.listener.onUserChanged(this.userData, this.isNew);
                return;
            }
            return;
        }

        if (Log.isEnabled()) {
            AppUtils.logResult(resultDataFromJSON, AppUtils.newBuilderWith("error_code:"), ", message:", "PhoneNumberEncrypter");
        }

        // On a handled version response, neither listener method is called.
        if (VersionCheckListenerManager.handleVersionResponse(resultDataFromJSON.getError_code(), jSONObject)) {
            return;
        }

        if (this.listener != null) {
            this.listener.onUsersLoaded();
        }
    }

    @Override
    public void onFailure(Exception exc) {
        exc.printStackTrace();
        if (this.listener != null) {
            this.listener.onUsersLoaded();
        }
    }
}
