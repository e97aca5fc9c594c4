/*
 * Reacts to an SMS authentication failure by logging it when logging is on and posting a runnable
 * that shows the SMS code error dialog.
 */
package app.login.listener;

import com.veldevo.welvorix.android.task.login.LoginActivity;

import app.model.SignalT;
import app.storage.Log;

public class SmsAuthFailureListener implements SignalT {
    public final LoginActivity activity;

    public SmsAuthFailureListener(LoginActivity activity) {
        this.activity = activity;
    }

    public void onSmsAuthFailure() {
        if (Log.isEnabled()) {
            Log.log("LoginActivity", "onSMSAuthFailure");
        }

        // The dialog is always shown from the UI thread, whatever thread reports the failure.
        activity.runOnUiThread(new SmsAuthFailureRunnable());
    }

    private class SmsAuthFailureRunnable implements Runnable {
        @Override
        public void run() {

            LoginActivity.showSmsCodeErrorDialog(activity);
        }
    }
}
