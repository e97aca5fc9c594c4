/*
 * Input filter that keeps an inserted chunk only when every character in it is an ASCII digit from
 * 0 to 9.
 */
package app.settings.pin;

import android.text.InputFilter;
import android.text.Spanned;

import com.veldevo.welvorix.android.task.main.tab.others.pin.SettingPinLockActivity;

public class PinDigitInputFilter implements InputFilter {

    public PinDigitInputFilter(SettingPinLockActivity activity) { }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // An empty source also matches, so deletions pass; "9x" is dropped whole, not cut down to
        // "9".
        if (source.toString().matches("^[0-9]*$")) {
            return source;
        }
        return "";
    }
}
