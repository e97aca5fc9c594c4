/*
 * Click handler for resending the SMS code. It refreshes the screen and then asks for confirmation
 * in a two-button dialog held in the activity's errorDialog slot. If confirmed, it sends a new
 * code by Twilio, records the send time and restarts the resend countdown on the given tip text
 * and buttons. The other button and a cancel only clear the slot.
 */
package app.login.listener;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.LoginLogic;

public class ResendCodeClickListener implements View.OnClickListener {
    private final LoginActivity activity;
    private final Button firstButton;
    private final Button secondButton;
    private final TextView tipView;

    /**
     * The argument order is tip view, back button, resend button; the fields keep the buttons as
     * first and second, and they are passed to the countdown in that order.
     */
    public ResendCodeClickListener(LoginActivity activity, TextView tipView, Button backButton, Button resendButton) {
        this.activity = activity;
        this.tipView = tipView;
        this.firstButton = backButton;
        this.secondButton = resendButton;
    }

    public void onClick(View v) {
        LoginActivity.refreshLoginScreenOnNext(activity);
        // Returns after the refresh, so a finishing activity or a dialog already in the slot still
        // has its screen refreshed.
        if(activity.isFinishing())return;
        if(activity.errorDialog != null) return;

        activity.errorDialog = CommonVariable.getInstance().showTwoButtonDialogWithCancel(activity, R.string.login_sms_resend,
                R.string.login_sms_resend_message, new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.errorDialog = null;
                        // MEMO Twilio で電話番号にSMS認証コードを送信する
                        activity.loginLogic3.smsType = LoginLogic.SMS.TWILIO;
                        activity.loginLogic3.sendTwilioSms(activity.phoneNumber);
                        // Records the time before the countdown starts, which may be what the
                        // countdown reads.
                        activity.lastSmsSentTime = System.currentTimeMillis();
                        activity.startResendCountdown(tipView, firstButton, secondButton);
                    }
                }, new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.errorDialog = null;
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Back or an outside tap also clears the slot; without this, no later
                        // dialog could open.
                        activity.errorDialog = null;
                    }

                });
        activity.errorDialog.show();
    }
}
