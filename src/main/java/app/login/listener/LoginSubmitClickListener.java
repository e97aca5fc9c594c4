/*
 * Click handler for login that refreshes the login screen and then asks LoginLogic to authenticate
 * the stored loginId and newPassword, passing the activity along.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class LoginSubmitClickListener implements View.OnClickListener {

    private final LoginActivity activity;

    public LoginSubmitClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        LoginActivity.refreshLoginScreenOnRegist(activity);
        // newPassword is filled by PasswordLengthWatcher, which enables this button only at eight
        // or more characters.
        activity.loginLogic3.authPassword(activity.loginId, activity.newPassword, true, activity);
    }
}
