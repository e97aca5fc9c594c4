/*
 * Input filter that keeps an insertion only when every character in it is an ASCII letter or
 * digit, and otherwise drops the whole insertion.
 */
package app.login.listener;

import android.text.InputFilter;
import android.text.Spanned;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class AlphanumericCodeFilter implements InputFilter {

    public AlphanumericCodeFilter(LoginActivity activity){

    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String input = source.toString();
        // The whole source is tested, not just start to end, so pasting "ab-1" adds nothing, while
        // an empty source (a deletion) matches and passes.
        if(!input.matches("^[0-9a-zA-Z]*$")) {
            return "";
        }
        return source;
    }
}
