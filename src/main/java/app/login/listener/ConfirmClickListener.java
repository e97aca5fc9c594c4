/*
 * Click handler that refreshes the login screen and then asks the activity to send the user
 * registration request.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class ConfirmClickListener implements View.OnClickListener {
    private final LoginActivity activity;

    public ConfirmClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        //ユーザ登録リクエスト

        LoginActivity.refreshLoginScreenAfterAuth(activity);
        // Runs after the refresh, so the request starts from the refreshed screen state.
        LoginActivity.requestRegistration(activity);
    }
}
