/*
 * Dismiss handler for password dialogs that only frees the activity's dialog slot, so the next
 * dialog is allowed to show.
 */
package app.auth.phone;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.others.account.password.SettingPasswordActivity;

public class ClearPasswordClickListener
        implements View.OnClickListener {

    public final SettingPasswordActivity activity;

    public ClearPasswordClickListener(SettingPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog = null;
    }
}
