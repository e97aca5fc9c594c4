/*
 * Click handler that refreshes the login screen, puts LoginLogic into registration SMS mode, and
 * moves to phone number input.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

public class RegistModeClickListener implements View.OnClickListener {
    private final LoginActivity activity;

    public RegistModeClickListener(LoginActivity activity){
        this.activity = activity;
    }

    public void onClick(View v) {
        LoginActivity.refreshLoginScreenOnSuccess(activity);
        // Set before the screen change; SignInCompleteListener later picks the registration path
        // by this value.
        activity.loginLogic3.smsAuthMode = LoginLogic.SMS_AUTH_MODE.REGIST;
        activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.INPUT_PHONE_NUMBER);
    }
}
