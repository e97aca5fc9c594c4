/*
 * Input filter that caps a text field's length in Unicode code points, so a surrogate pair counts
 * once, and can optionally mark cut-off input with an ellipsis.
 */
package app.ui.common;

import android.text.InputFilter;
import android.text.Spanned;

public class CodePointLengthFilter implements InputFilter {
    public final int maxLength;
    public final boolean useEllipsis;

    public CodePointLengthFilter(final int max) {
        maxLength = max;
        useEllipsis = false;
    }

    public CodePointLengthFilter(final int max, boolean ellipsis) {
        maxLength = max;
        useEllipsis = ellipsis;
    }

    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end,
                               final Spanned dest, final int dstart, final int dend) {
        final int codes = dest.toString().codePointCount(0, dest.length());
        // Room left is the limit minus the code points that survive the edit; e.g. a limit of 5
        // and dest "abc" with nothing replaced gives keep 2.
        final int keep = maxLength - (codes - Character.codePointCount(dest, dstart, dend));
        if (keep <= 0) {
            return "";
        }
        if (keep >= Character.codePointCount(source, start, end)) {
            // Returning null tells Android to accept source unchanged.
            return null;
        }
        // Char index just past the first keep code points of source; e.g. keep 2 on "xyz" cuts it
        // to "xy", or "xy…" with useEllipsis.
        int cut = Character.offsetByCodePoints(source, start, keep);
        if (Character.isHighSurrogate(source.charAt(cut - 1))) {
            ++cut;
            return new StringBuilder()
                    .append(source.subSequence(start, cut))
                    .append(useEllipsis ? "…" : "")
                    .toString();
        } else {
            return new StringBuilder()
                    .append(source.subSequence(start, cut))
                    .append(useEllipsis ? "…" : "")
                    .toString();
        }
    }
}
