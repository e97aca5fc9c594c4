/*
 * Click handler that refreshes the login screen and then moves LoginLogic to the registration user
 * info screen.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

public class RegisterClickListener implements View.OnClickListener {
    private final LoginActivity activity;

    public RegisterClickListener(LoginActivity activity){
        this.activity = activity;
    }

    public void onClick(View v) {
        LoginActivity.refreshLoginScreenOnCancel(activity);
        // Unlike RegistModeClickListener, this goes directly to user info, with no phone number
        // step.
        activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.REGIST_USER_INFO);
    }
}
