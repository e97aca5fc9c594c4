/*
 * Sorts UserData by the script group of each name, then by text, with isJapanese choosing the
 * group and toHiragana normalising the text compared.
 */
package app.welvorix.data;

import com.veldevo.welvorix.core.data.UserData;

import java.lang.Character.UnicodeBlock;
import java.util.Comparator;

public class UserNameComparator implements Comparator<Object> {

    /**
     * Names starting with an ASCII letter come first. Among the rest, hiragana, katakana and kanji
     * names come next. Ties are broken by a case-insensitive comparison after katakana is folded
     * to hiragana. Equal names compare as 0.
     */
    public int compare(Object lhs, Object rhs) {
        int choose = 1;
        int rhsInd = -1;

        UserData o1 = (UserData) lhs;
        UserData o2 = (UserData) rhs;

        // Only the first char is tested, and an empty name makes substring throw
        // StringIndexOutOfBoundsException.
        boolean p = o1.getName().substring(0, 1).matches("[a-zA-Z]");
        boolean n = o2.getName().substring(0, 1).matches("[a-zA-Z]");

        if (p && !n) {
            choose = rhsInd;   	        // 英字名を先に並べる
        } else if (!p && n) {
            choose = 1; 	            // 英字名を先に並べる
        } else {
            // The Japanese check runs only when neither name starts with an ASCII letter; two
            // ASCII names go straight to the text comparison.
            if (!p) {
                boolean p2 = isJapanese(o1.getName());
                boolean n2 = isJapanese(o2.getName());

                if (p2 && !n2) {
                    return rhsInd;   	        // 片方だけが日本語名の場合、日本語名を先に並べる
                }
                if (!p2 && n2) {
                    return 1;	            	// 片方だけが日本語名の場合、日本語名を先に並べる
                }
            }

            // For example, "bob" against "Alice" compares "bob" with "alice" ignoring case and
            // gives a positive value, so Alice sorts first.
            int cmp = toHiragana(o1.getName()).compareToIgnoreCase(toHiragana(o2.getName()));
            if (cmp > 0) {
                choose = 1;
            } else if (cmp < 0) {
                choose = rhsInd;
            } else {
                choose = 0;
            }
        }

        return choose;
    }

    public final String toHiragana(String str) {
        StringBuffer sb = new StringBuffer(str);
        for (int i=0; i<sb.length(); i++){
            int c = (int)sb.charAt(i);
            // Katakana ァ to ン sit 0x60 above the matching hiragana. For example, カ (0x30AB) minus
            // 0x60 is か (0x304B).
            if(c>=0x30A1 && c<=0x30F3){  // ァ ~ ン の範囲
                sb.setCharAt(i, (char)(c - 0x60));
            } else if(c==0x30F4){ // ヴ
                sb.setCharAt(i, 'う');
                // ヴ becomes う plus a separate voiced mark, so the string grows by one. ++i steps
                // past the inserted char so the loop doesn't revisit it.
                sb.insert(++i, '゛');
            } else if(c==0x30F5){ // ヵ
                sb.setCharAt(i, 'か');
            } else if(c==0x30F6){ // ヶ
                sb.setCharAt(i, 'け');
            }
        }
        return sb.toString();
    }

    public final boolean isJapanese(String str) {
        // Only the first char is examined: a kana or CJK ideograph start gives true, anything else
        // gives false. An empty string makes charAt throw.
        char charx = str.charAt(0);
        UnicodeBlock unicodeBlock = UnicodeBlock.of(charx);

        if (UnicodeBlock.HIRAGANA == unicodeBlock) {
            // 全角ひらがな
            return true;
        } else if (UnicodeBlock.KATAKANA == unicodeBlock) {
            // 全角カタカナ
            return true;
        } else if (UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS == unicodeBlock) {
            // 漢字
            return true;
        }
        return false;
    }

}
