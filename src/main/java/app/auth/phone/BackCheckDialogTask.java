/*
 * Runs on the password-setting screen when the user tries to leave. It first reports a password
 * error to the activity. It then shows a two-button back-check dialog, unless the activity is
 * finishing or a dialog is already open. Both buttons clear activity.dialog so that a later dialog
 * can appear. Only the first button also closes the activity.
 */
package app.auth.phone;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.account.password.SettingPasswordActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class BackCheckDialogTask
        implements Runnable {

    public final SettingPasswordActivity activity;

    public BackCheckDialogTask(SettingPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // This call comes before the early returns, so it runs even when no dialog is shown.
        activity.onPasswordError();
        if (activity.isFinishing()) {
            return;
        }
        // activity.dialog is the single open-dialog slot for the activity. Returning here keeps a
        // second dialog from stacking on top of one that is still open.
        if (activity.dialog != null) {
            return;
        }
        activity.dialog = CommonVariable.getInstance().showTwoButtonDialog(
                activity
                , R.string.edit_profile_back_check_dialog_title
                , R.string.edit_profile_back_check_dialog_message
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The slot is cleared before finish(), so nothing on the closing activity
                        // is still marked as open.
                        activity.dialog = null;
                        activity.finish();
                    }
                }
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.dialog = null;
                    }
                }
        );
        activity.dialog.show();
    }
}
