/*
 * Switches the password-setting logic to its UPDATE_PASS screen when the view is tapped.
 */
package app.auth.phone;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.others.account.password.SettingPasswordActivity;
import com.veldevo.welvorix.core.logic.SettingPasswordLogic;

public class UpdatePasswordClickListener
        implements View.OnClickListener {

    public final SettingPasswordActivity activity;

    public UpdatePasswordClickListener(SettingPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.logic.showScreen(SettingPasswordLogic.SCREEN.UPDATE_PASS);
    }
}
