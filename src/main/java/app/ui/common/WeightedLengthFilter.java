/*
 * Input filter that caps text by weight rather than by char count. getWeightedLength scores ASCII,
 * the yen sign, the overline and halfwidth katakana as 1 and other characters as 2, and filter
 * trims inserted text to the weight that remains.
 */
package app.ui.common;

import android.text.InputFilter;
import android.text.Spanned;

public class WeightedLengthFilter implements InputFilter {
    public final int maxLength;

    public WeightedLengthFilter(final int max) {
        maxLength = max;
    }

    public static int getWeightedLength(final String src) {
        int len = 0;
        final int abnormal = src.length() - src.codePointCount(0, src.length());
        for (int i = 0; i < src.length(); i++) {
            final int c = src.codePointAt(i);
            int add;
            if ((c <= 0x7e) || (c == 0xa5) || (c == 0x203e)
                    || ((0xff61 <= c) && (c <= 0xff9f))) {
                add = 1;
            } else {
                add = 2;
                // Reached only for a high surrogate with no low surrogate after it, which then
                // adds nothing.
                if ((0xd800 <= c) && (c <= 0xdbff))
                    add = 0;
            }
            len += add;
        }
        // A surrogate pair scores 4 (the full code point plus its low surrogate), and abnormal
        // removes 2 per pair; e.g. "aあ😀" gives 1+2+4-2 = 5.
        return len - abnormal * 2;
    }

    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
        final int keep = maxLength - (getWeightedLength(dest.toString())
                - getWeightedLength(dest.subSequence(dstart, dend).toString()));
        if (keep <= 0) {
            return "";
        }
        if (keep >= getWeightedLength(source.subSequence(start, end).toString())) {
            return null;
        }
        // The cut is in weight, so wide characters cannot push past the limit.
        int cut = start;
        // Grows the prefix while its weight still fits; e.g. keep 2 on "あい" stops at "あ".
        while (cut < end && getWeightedLength(source.subSequence(start, cut + 1).toString()) <= keep) {
            ++cut;
        }
        // Moves the cut back so a surrogate pair is never split.
        if (cut > start && Character.isHighSurrogate(source.charAt(cut - 1))) {
            --cut;
        }
        return source.subSequence(start, cut);
    }
}
