/*
 * Opens the terms-of-use agreement screen: the click first refreshes the login screen through
 * LoginActivity.refreshLoginScreen, then tells the login logic to switch to that screen.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

public class TermsClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public TermsClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LoginActivity.refreshLoginScreen(activity);
        
        activity.loginLogic3
                .notifyScreen(LoginLogic.SCREEN.TERMS_OF_USE_AGREEMENT);
    }
}
