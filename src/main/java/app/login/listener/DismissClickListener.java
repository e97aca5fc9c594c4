/*
 * Click handler that clears the activity's errorDialog slot, so later code that checks that slot
 * can open a new dialog.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class DismissClickListener implements View.OnClickListener {
    private final LoginActivity activity;

    public DismissClickListener(LoginActivity activity){
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.errorDialog = null;
    }
}
