/*
 * Gives TextWatcher empty beforeTextChanged and onTextChanged bodies and leaves afterTextChanged
 * abstract, so a subclass implements only that callback.
 */
package app.ui.common;

import android.text.TextWatcher;

/**
 * TextWatcher for watchers that only react once the text has changed; the calls before and
 * during a change are ignored unless a subclass overrides them.
 */
public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
