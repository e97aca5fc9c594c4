/*
 * Input filter for ID text that accepts an insertion only if all of it is ASCII letters, digits,
 * underscore, hyphen, dot or apostrophe.
 */
package app.login.listener;

import android.text.InputFilter;
import android.text.Spanned;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class IdCharacterFilter implements InputFilter{

    public IdCharacterFilter(LoginActivity activity){

    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String input = source.toString();
        // The whole source is checked, so "a.b_c" passes, while "a b" (which contains a space) is
        // dropped entirely; an empty source passes.
        if(!input.matches("^[0-9a-zA-Z_\\-\\.']*$")) {
            return "";
        }
        return source;
    }
}
