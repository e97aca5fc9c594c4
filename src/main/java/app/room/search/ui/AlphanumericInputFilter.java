/*
 * Input filter that accepts an inserted chunk only if every character is an ASCII digit or letter,
 * and otherwise drops the whole chunk.
 */
package app.room.search.ui;

import android.text.InputFilter;
import android.text.Spanned;

import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search.SearchRoomActivity;

/**
 * 入力を有効な数字・アルファベットのみ通過させるようにする
 */
public class AlphanumericInputFilter implements InputFilter{
    /**
     * 半角数字+アルファベットの正規表現
     */
    private static final String TXT = "^[0-9a-zA-Z]*$";

    /**
     * コンストラクタ
     * @param activity 未使用
     */
    public AlphanumericInputFilter(SearchRoomActivity activity) {
    }

    /**
     * フィルタの本体
     * @return 入力がすべて半角英数字ならそのまま、それ以外は空文字
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The whole source is tested: pasting "ab1" keeps it, while "ab-1" drops all four
        // characters; an empty source matches the * and passes.
        if (source.toString().matches(TXT)) {
            return source;
        }
        return "";
    }
}
