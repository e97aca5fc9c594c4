/*
 * Callbacks for profile editing: the implementer provides the icon bytes, shows a UserData
 * profile, moves to a NEXT_SCENE, and receives save, reset, cancel, back, close, error and refresh
 * events.
 */
package app.callback;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.EditProfileLogic;

public interface EditProfileListener {
    void onProfileSaved();
    void moveToScene(EditProfileLogic.NEXT_SCENE next);
    byte[] getIcon();
    void onProfileReset();
    void showProfile(UserData u);
    void onProfileCancel();
    void onProfileBack();
    void onProfileClose();
    void onProfileError();
    void onProfileRefresh();
}
