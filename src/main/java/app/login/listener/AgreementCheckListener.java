/*
 * Keeps a button's enabled state and the activity's termsAccepted flag in step with a checkable
 * view, so the button can be used only while the box is checked.
 */
package app.login.listener;

import android.widget.Button;
import android.widget.CompoundButton;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class AgreementCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final LoginActivity activity;
    private final Button button;

    public AgreementCheckListener(LoginActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        button.setEnabled(isChecked);
        activity.termsAccepted = isChecked;
    }
}
