/*
 * Text watcher for the name field that copies each edit into the activity's userName, asks it to
 * update the name input state, and shows a code-point counter.
 */
package app.login.listener;

import android.text.Editable;
import android.widget.TextView;

import com.veldevo.welvorix.android.task.login.LoginActivity;

import app.ui.common.SimpleTextWatcher;

public class NameCounterWatcher extends SimpleTextWatcher {
    private final LoginActivity activity;
    private final TextView counterView;

    public NameCounterWatcher(LoginActivity activity, TextView counterView) {
        this.activity = activity;
        this.counterView = counterView;
    }

    public void afterTextChanged(Editable s) {
        activity.userName = s.toString();
        // Called after userName is set, so the update sees the current text.
        activity.updateNameInputState();
        // Counts code points, so "山田" shows "2/20" and an emoji counts once.
        int count = s.toString().codePointCount(0, s.length());
        String counterText = count + "/20";
        counterView.setText(counterText);
    }
}
