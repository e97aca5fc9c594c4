/*
 * Keeps the select-all label in step with its checkbox: when the box becomes checked the label
 * offers to uncheck all, and when it is cleared the label offers to check all.
 */
package welvorix.sendmessage.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * SendMessage画面の全ルーム一括選択チェックボックスの状態変化を処理するクラス.
 * チェック状態に応じて「全て選択」「全て解除」のテキストをラベルに反映します.
 */
public class CheckAllLabelListener implements CompoundButton.OnCheckedChangeListener {
    public final TextView label;

    /**
     * Only the label is kept; the activity argument is not stored.
     */
    public CheckAllLabelListener(final SendMessageActivity activity, final TextView label) {
        this.label = label;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            label.setText(R.string.room_send_message_all_uncheck);
        } else {
            label.setText(R.string.room_send_message_all_check);
        }
    }
}
