/*
 * Click handler that does nothing, for dialog buttons that only need to close.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class EmptyClickListener implements View.OnClickListener {
    public EmptyClickListener(LoginActivity activity){

    }
    public void onClick(View v) { }
}
