/*
 * Text watcher for the login password that stores each edit in newPassword and enables the login
 * button only while the text has at least eight characters.
 */
package app.login.listener;

import android.text.Editable;
import android.widget.Button;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.login.LoginActivity;

import app.ui.common.SimpleTextWatcher;

public class PasswordLengthWatcher extends SimpleTextWatcher {
    private final LoginActivity activity;

    public PasswordLengthWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable s) {
        activity.newPassword = s.toString();
        // Looks the button up again on every edit.
        Button loginButton = (Button) activity.activityContext.findViewById(R.id.login_login_button);
        // Compares UTF-16 length: "abcdefg" (7) disables the button, and "abcdefgh" (8) enables
        // it.
        if (activity.newPassword.length() >= 8) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }
}
