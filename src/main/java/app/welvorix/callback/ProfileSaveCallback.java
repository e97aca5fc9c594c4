/*
 * Handles the server reply to a profile save and, on success, mirrors the submitted values into
 * the process-wide MainUserData. The constructor captures the name, note, public flag and notify
 * flag sent in the request. After a 0 flag the returned user is parsed and the captured values are
 * copied into MainUserData. The view is then shown the user, the profile is saved and the notify
 * flag is stored. Error replies and failed requests end with onProfileCancel unless the version
 * check handles the error code.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.EditProfileLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class ProfileSaveCallback implements ResultCallback {

    public final EditProfileLogic editProfileLogic;
    public final String userNote;
    public final boolean isPublic;
    public final boolean notifyFlag;
    public final String userName;

    public ProfileSaveCallback(EditProfileLogic editProfileLogic, String userName, String userNote,
            boolean isPublic, boolean notifyFlag) {
        this.editProfileLogic = editProfileLogic;
        this.userNote = userNote;
        this.isPublic = isPublic;
        this.notifyFlag = notifyFlag;
        this.userName = userName;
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
                JSONObject data = json.getJSONObject("data");

                UserData user = UserData.fromJSON(data);

                if (Log.isEnabled()) {
                    Log.log("EditProfileLogic", "user_id:" + user.getId());
                }

                MainUserData userData = MainUserData.getInstance();
                // A null userName leaves the stored name unchanged, while the note and the public
                // flag are written even when they are null or false.
                if (userName != null) {
                    userData.name = userName;
                }
                MainUserData.getInstance().setNickname(userNote);
                MainUserData.getInstance().loggedIn = isPublic;

                if (editProfileLogic.profileView != null) {
                    // The relation is fixed to 2 on the parsed user before it is shown.
                    user.setRelation(2);
                    editProfileLogic.profileView.showProfile(user);
                }

                // saveProfile runs whether or not a view is attached, after MainUserData has been
                // updated.
                editProfileLogic.saveProfile();

                // The friend auto-add flag is stored only when user info is loaded; otherwise
                // notifyFlag is unused.
                if (editProfileLogic.loginLogic.hasUserInfo()) {
                    editProfileLogic.loginLogic.savePhoneDenyFlag(notifyFlag);
                }

            } else {
                if (Log.isEnabled()) {
                    Log.log("EditProfileLogic",
                            "error_code:" + result.getError_code() + ", message:"
                                    + result.getMessage());
                }

                if (VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                    return;
                }

                if (editProfileLogic.profileView != null) {
                    editProfileLogic.profileView.onProfileCancel();
                }
            }
        } catch (Exception e) {
            // Rethrown unchanged, so a reply without a "data" object fails out of onSuccess before
            // anything in MainUserData has changed.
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
