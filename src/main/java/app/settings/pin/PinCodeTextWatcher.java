/*
 * Copies each edit of the PIN field into the activity's password, reruns validatePasswords, and
 * shows the entry's length against a fixed limit of 10.
 */
package app.settings.pin;

import android.text.Editable;
import android.widget.TextView;

import app.ui.common.SimpleTextWatcher;

import com.veldevo.welvorix.android.task.main.tab.others.pin.SettingPinLockActivity;

public class PinCodeTextWatcher extends SimpleTextWatcher {

    public final SettingPinLockActivity activity;
    public final TextView counterView;

    public PinCodeTextWatcher(SettingPinLockActivity activity, TextView counterView) {
        this.activity = activity;
        this.counterView = counterView;
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.password = s.toString();
        activity.validatePasswords();
        // Code points are counted, not chars, so a surrogate pair counts as one; for example
        // "123456" shows "6/10".
        counterView.setText(s.toString().codePointCount(0, s.length()) + "/10");
    }
}
