/*
 * Text watcher for the greeting input that, after each change, writes the current character count
 * out of 20 into the roomGreetLimit TextView found inside the given view.
 */
package app.room.searchRoom.listeners;

import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import app.ui.common.SimpleTextWatcher;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.SearchPublicRoomActivity;

/**
 * ダイアログのEditTextの監視を行うリスナー
 */
public class GreetLimitWatcher extends SimpleTextWatcher {
    public final View view;

    public GreetLimitWatcher(SearchPublicRoomActivity activity, View view) {
        super();
        this.view = view;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        TextView roomGreetRealTextView = this.view.findViewById(R.id.roomGreetLimit);
        // Counts code points, so a surrogate-pair emoji counts once: "hi😀" has length 4 but shows
        // 3/20.
        roomGreetRealTextView.setText(editable.toString().codePointCount(0, editable.length()) + "/20");
    }
}
