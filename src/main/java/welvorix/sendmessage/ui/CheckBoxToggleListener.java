/*
 * Lets another view, such as a row or label, flip a checkbox: each click inverts its current
 * state, which also fires that checkbox's own change listeners because the state always changes.
 */
package welvorix.sendmessage.ui;

import android.view.View;
import android.widget.CheckBox;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * CheckBoxのクリックイベントを処理するクラス.
 * クリック時、チェック状態をトグルさせます.
 */
public class CheckBoxToggleListener implements View.OnClickListener {
    public final CheckBox checkBox;

    public CheckBoxToggleListener(final SendMessageActivity activity, final CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        checkBox.setChecked(!checkBox.isChecked());
    }
}
