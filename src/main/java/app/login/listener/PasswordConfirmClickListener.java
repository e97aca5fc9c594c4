/*
 * Click handler that compares the two password entries stored by the counter watchers. If they
 * match, it starts the login ID authentication request. If they differ, it clears both the stored
 * values and the fields, then shows a password error dialog whose button does nothing else.
 */
package app.login.listener;

import android.view.View;
import android.widget.EditText;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class PasswordConfirmClickListener implements View.OnClickListener {
    private final LoginActivity activity;
    private final EditText firstField;
    private final EditText secondField;

    public PasswordConfirmClickListener(LoginActivity activity, EditText firstField, EditText secondField){
        this.activity = activity;
        this.firstField = firstField;
        this.secondField = secondField;
    }

    public void onClick(View v) {
        LoginActivity.refreshLoginScreenOnAuth(activity);

        // Compares the text stored on the activity, not the current field contents; these agree
        // only while the watchers run on each edit.
        if (!activity.registPassword.equals(activity.registSecondPassword))
        {
            activity.registPassword = "";
            activity.registSecondPassword = "";

            // Setting the text triggers the fields' watchers, which store "" again and update the
            // input state.
            firstField.setText("");
            secondField.setText(activity.registSecondPassword);

            // Opens the dialog only when none is held or the held one is no longer showing, so
            // repeated taps do not stack dialogs.
            if(activity.networkErrorDialog == null || !activity.networkErrorDialog.isShowing())
            {
                if(!activity.isFinishing()){
                    activity.networkErrorDialog = CommonVariable.getInstance().showConfirmDialog(activity, R.string.login_password_error_title, R.string.login_password_error_message, new EmptyClickListener(activity));
                    activity.networkErrorDialog.show();
                }
            }
        }
        else
        {
            LoginActivity.requestLoginIdAuth(activity);
        }
    }
}
