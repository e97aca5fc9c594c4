/*
 * Text watcher for the first password field that copies each edit into the activity's
 * registPassword, asks it to update the login input state, and shows a code-point counter.
 */
package app.login.listener;

import android.text.Editable;
import android.widget.TextView;

import com.veldevo.welvorix.android.task.login.LoginActivity;

import app.ui.common.SimpleTextWatcher;

public class PasswordCounterWatcher extends SimpleTextWatcher {

    private final LoginActivity activity;
    private final TextView counterView;

    public PasswordCounterWatcher(LoginActivity activity, TextView counterView) {
        this.activity = activity;
        this.counterView = counterView;
    }

    public void afterTextChanged(Editable s) {
        // PasswordConfirmClickListener later compares this value with registSecondPassword.
        activity.registPassword = s.toString();
        activity.updateLoginInputState();

        // An emoji is one code point, so "ab😀" shows "3/20" even though its length is 4.
        int count = s.toString().codePointCount(0, s.length());
        String counterText = count + "/20";
        counterView.setText(counterText);
    }
}
