/*
 * Click handler that refreshes the login screen, puts LoginLogic into login SMS mode, and moves to
 * phone number input.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

public class SmsLoginClickListener implements View.OnClickListener {
    private final LoginActivity activity;

    public SmsLoginClickListener(LoginActivity activity){
        this.activity = activity;
    }

    public void onClick(View v) {
        LoginActivity.refreshLoginScreenOnRetry(activity);
        // Set before the screen change; SignInCompleteListener chooses requestPhoneAuth by this
        // value after sign-in.
        activity.loginLogic3.smsAuthMode = LoginLogic.SMS_AUTH_MODE.LOGIN;
        activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.INPUT_PHONE_NUMBER);
    }
}
