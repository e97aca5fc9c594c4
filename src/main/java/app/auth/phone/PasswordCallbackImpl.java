/*
 * Turns the outcomes of a GameEventListener into changes on the password screen. Each callback
 * moves its work onto the UI thread with runOnUiThread before it touches views. onFailure keeps
 * the given password as the current one and moves the logic to the NEW_PASS screen. onCancel
 * closes the password flow. onSuccess shows a one-button confirm dialog, subject to the same
 * finishing and open-dialog guards used by the other password dialogs.
 */
package app.auth.phone;

import android.view.View;

import app.model.GameEventListener;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.account.password.SettingPasswordActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.SettingPasswordLogic;

public class PasswordCallbackImpl
        implements GameEventListener {

    public final SettingPasswordActivity activity;

    public PasswordCallbackImpl(SettingPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(String message, String password) {
        // Stored off the UI thread and before the screen switch, so the NEW_PASS screen finds
        // currentPassword already set.
        activity.currentPassword = password;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.logic.showScreen(SettingPasswordLogic.SCREEN.NEW_PASS);
            }
        });
    }

    @Override
    public void onCancel() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onPasswordClose();
            }
        });
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the UI runnable, because the activity may have begun finishing
                // between the callback and this run.
                if (activity.isFinishing()) {
                    return;
                }
                // Leaves any dialog that is already showing in place and skips this one, keeping
                // at most one dialog in the slot.
                if (activity.dialog != null) {
                    return;
                }
                activity.dialog = CommonVariable.getInstance().showConfirmDialog(activity
                        , R.string.setting_password_incorrect_number_title
                        , R.string.setting_password_incorrect_number_message
                        , new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Frees the slot on confirm so later dialogs can show.
                                activity.dialog = null;
                            }
                        });
                activity.dialog.show();
            }
        });
    }
}
