/*
 * Toggles the select-all checkbox and copies the new state into every row of the room adapter, if
 * one exists.
 */
package welvorix.sendmessage.ui;

import android.view.View;
import android.widget.CheckBox;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

import java.util.Arrays;

/**
 * SendMessage画面の一括選択ボタンのクリックイベントを処理するクラス.
 * 全ルーム一括選択/選択解除を行い、アダプタ内部の状態を更新します.
 */
public class SelectAllClickListener implements View.OnClickListener {
    public final SendMessageActivity activity;
    public final CheckBox checkBox;

    public SelectAllClickListener(final SendMessageActivity activity, final CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        final boolean checked = !checkBox.isChecked();
        checkBox.setChecked(checked);
        final RoomListAdapter adapter = activity.roomAdapter;
        if (adapter != null) {
            Arrays.fill(adapter.checkedStates, checked);
            // The count must match the array: with 5 rooms, selecting all sets 5 and clearing sets
            // 0.
            adapter.selectedCount = checked ? adapter.checkedStates.length : 0;
            // Redrawn rows restore their flags through setChecked, and the row listener returns
            // early because each flag already matches.
            adapter.notifyDataSetChanged();
        }
    }
}
