/*
 * Click handler for the account settings screen. When a scene listener is set on the logic, it
 * asks that listener to move to the profile-editing scene.
 */
package app.others.account;

import android.view.View;

import app.callback.AccountSettingListener;

import com.veldevo.welvorix.android.task.main.tab.others.account.AccountSettingActivity;
import com.veldevo.welvorix.core.logic.AccountSettingLogic;

public class EditProfileClickListener implements View.OnClickListener {
    public final AccountSettingActivity activity;

    public EditProfileClickListener(AccountSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time; when it is null, the tap does nothing.
        AccountSettingListener listener = activity.logic.listener;
        if (listener != null) {
            listener.moveToScene(AccountSettingLogic.NEXT_SCENE.EDIT_PROFILE);
        }
    }
}
