/*
 * Input filter that keeps an insertion only when all of it is ASCII letters or digits, and
 * otherwise replaces the whole insertion with nothing.
 */
package app.login.listener;

import android.text.InputFilter;
import android.text.Spanned;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class AlphanumericFilter implements InputFilter{

    public AlphanumericFilter(LoginActivity activity){

    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String input = source.toString();
        // With the * quantifier an empty source matches, so deletions pass; a typed "é" or "-"
        // fails and is dropped entirely.
        if(!input.matches("^[0-9a-zA-Z]*$")) {
            return "";
        }
        return source;
    }
}
