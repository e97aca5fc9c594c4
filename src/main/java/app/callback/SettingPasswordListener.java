/*
 * Callbacks for password setting: switching to a SettingPasswordLogic.SCREEN and receiving done,
 * cancel, reset, back, close and error events.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.SettingPasswordLogic;

public interface SettingPasswordListener {
    void onPasswordDone();
    void onPasswordCancel();
    void showPasswordScreen(SettingPasswordLogic.SCREEN screenType);
    void onPasswordReset();
    void onPasswordBack();
    void onPasswordClose();
    void onPasswordError();
}
