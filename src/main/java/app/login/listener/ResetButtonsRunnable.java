/*
 * Runs on the UI thread when a call-me request is refused: it shows the SMS code error dialog and
 * re-enables the send and resend buttons that SmsCallClickListener disabled.
 */
package app.login.listener;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class ResetButtonsRunnable implements Runnable {
    public final SmsCallClickListener.NetworkErrorCallback parent;

    public ResetButtonsRunnable(SmsCallClickListener.NetworkErrorCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        LoginActivity.showSmsCodeErrorDialog(parent.getOwner().activity);
        parent.getOwner().sendButton.setEnabled(true);
        parent.getOwner().resendButton.setEnabled(true);
    }
}
