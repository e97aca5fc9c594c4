/*
 * Signs in again with the login ID and password already held on the activity, passing true and the
 * activity itself as the listener for the result.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class StoredLoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public StoredLoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.loginLogic3.authPassword(activity.loginId, activity.newPassword, true, activity);
    }
}
