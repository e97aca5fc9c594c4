/*
 * Reacts on the UI thread to the result of a phone-number registration step. onOpen moves to the
 * user-info registration screen, onOpenWith shows a phone-number error whose OK returns to the
 * welcome screen, and onClose shows a network error. Both dialog paths share activity.errorDialog,
 * and a new dialog is skipped while that field is set.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.LoginLogic;

import app.model.OpenListener;

public class PhoneErrorCallback implements OpenListener {
    public final LoginActivity activity;

    public PhoneErrorCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClose() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity can't show a dialog, and a non-null errorDialog means an
                // error dialog is already open, so both cases drop this one.
                if (activity.isFinishing()) return;
                if (activity.errorDialog != null) return;

                activity.errorDialog = CommonVariable.getInstance().showConfirmDialog(activity, R.string.connection_error_dialog_title, R.string.network_error,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing the shared field on OK lets the next error open a
                                // dialog again.
                                activity.errorDialog = null;
                            }
                        }
                );

                activity.errorDialog.show();
            }
        });
    }

    @Override
    public void onOpenWith(final String error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                if (activity.errorDialog != null) return;

                activity.errorDialog = CommonVariable.getInstance()
                        .showConfirmDialog(activity.activityContext,
                                R.string.login_regist_phone_number_error_title,
                                R.string.login_regist_phone_number_error_message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The guard is cleared before going back to the welcome
                                        // screen, so errors raised from there can show their own
                                        // dialog.
                                        activity.errorDialog = null;
                                        activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.WELCOME);
                                    }
                                }
                        );
                activity.errorDialog.show();
            }
        });
    }

    @Override
    public void onOpen() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Success does not look at errorDialog; it only checks isFinishing before
                // advancing to user-info registration.
                if (activity.isFinishing()) return;

                activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.REGIST_USER_INFO);
            }
        });
    }
}
