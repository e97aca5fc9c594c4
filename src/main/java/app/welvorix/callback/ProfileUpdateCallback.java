/*
 * Handles the server reply to a profile update request for an EditProfileLogic. A null body is
 * ignored. A 0 flag calls onProfileError and then onProfileClose on the attached view. An error
 * flag is logged and offered to the version check, and otherwise ends in onProfileCancel, as does
 * a transport failure.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.logic.EditProfileLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class ProfileUpdateCallback implements ResultCallback {

    public final EditProfileLogic editProfileLogic;

    public ProfileUpdateCallback(EditProfileLogic editProfileLogic) {
        this.editProfileLogic = editProfileLogic;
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
                if (editProfileLogic.profileView != null) {
                    // On success the view receives onProfileError followed by onProfileClose, in
                    // that order, and receives nothing when no view is attached.
                    editProfileLogic.profileView.onProfileError();
                    editProfileLogic.profileView.onProfileClose();
                }
            } else {
                if (Log.isEnabled()) {
                    Log.log("EditProfileLogic",
                            "error_code:" + result.getError_code() + ", message:"
                                    + result.getMessage());
                }

                // A true result from the version check returns early, so the view is not
                // cancelled.
                if (VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                    return;
                }

                if (editProfileLogic.profileView != null) {
                    editProfileLogic.profileView.onProfileCancel();
                }

            }
        } catch (Exception e) {
            throw e;
        }

    }

    @Override
    public void onFailure(Exception e) {
        if (editProfileLogic.profileView != null) {
            editProfileLogic.profileView.onProfileCancel();
        }
        e.printStackTrace();
    }

}
