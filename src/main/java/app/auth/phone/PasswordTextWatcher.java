/*
 * Keeps activity.currentPassword in step with the current-password field. It refreshes the
 * decision button and writes a "count/20" label to counterView.
 */
package app.auth.phone;

import android.text.Editable;
import android.widget.TextView;

import app.ui.common.SimpleTextWatcher;

import com.veldevo.welvorix.android.task.main.tab.others.account.password.SettingPasswordActivity;

public class PasswordTextWatcher
        extends SimpleTextWatcher {
    public final SettingPasswordActivity activity;
    public final TextView counterView;

    public PasswordTextWatcher(SettingPasswordActivity activity, TextView counterView) {
        this.activity = activity;
        this.counterView = counterView;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The assignment comes first so updateDecisionButton reads the text the user just typed.
        activity.currentPassword = s.toString();
        activity.updateDecisionButton();
        // codePointCount over the full string; "12" gives "2/20".
        counterView.setText(s.toString().codePointCount(0, s.length()) + "/20");
    }
}
