/*
 * Click handler that asks LoginLogic to load the screen texts.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class ScreenActionClickListener implements View.OnClickListener {
    private final LoginActivity activity;

    public ScreenActionClickListener(LoginActivity activity){
        this.activity = activity;
    }

    public void onClick(View v) {
        // Uses the shared loginLogic3 instance, the same one the other listeners use for screen
        // changes.
        activity.loginLogic3.loadScreenTexts();
    }
}
