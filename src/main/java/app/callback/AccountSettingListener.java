/*
 * Callbacks an implementer supplies for account setting: completion, and moving to a NEXT_SCENE
 * value.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.AccountSettingLogic;

public interface AccountSettingListener {
    void onAccountSettingDone();
    void moveToScene(AccountSettingLogic.NEXT_SCENE next);
}
