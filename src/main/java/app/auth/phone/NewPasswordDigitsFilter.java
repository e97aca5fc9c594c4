/*
 * Rejects any inserted text for the new-password field unless all of it is ASCII digits, by
 * returning an empty string in place of the input.
 */
package app.auth.phone;

import android.text.InputFilter;
import android.text.Spanned;

import com.veldevo.welvorix.android.task.main.tab.others.account.password.SettingPasswordActivity;

public class NewPasswordDigitsFilter implements InputFilter {

    public NewPasswordDigitsFilter(SettingPasswordActivity activity) {
    }

    @Override
    public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
        // The check runs on the entire source, so a paste of "9x" is dropped as a whole. An empty
        // source matches and passes through.
        if(charSequence.toString().matches("^[0-9]*$") ){
            return charSequence;
        }
        return "";
    }
}
