/*
 * Click handler that sends a button press to the activity's own back handling, so it behaves like
 * the system back key.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class BackClickListener implements View.OnClickListener {

    private final LoginActivity activity;

    public BackClickListener(LoginActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
