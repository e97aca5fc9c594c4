/*
 * Dialog button handler that stores the checkbox's checked state as the SearchPublicRoom system
 * setting, cancels the dialog, and clears the activity's explanationDialog reference.
 */
package app.room.search.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search.SearchRoomActivity;

/**
 * チェックボックスの状態を保存してダイアログを閉じるリスナー
 */
public class SaveNoticeDialogListener implements DialogInterface.OnClickListener {
    public final SearchRoomActivity activity;
    public final CheckBox checkBox;

    public SaveNoticeDialogListener(SearchRoomActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    /**
     * リスナー本体
     * @param dialog 押されたボタンのダイアログ
     * @param which 押されたボタン
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The state is read at click time, so it reflects what the user left checked; the same
        // value is saved whichever button was pressed, because which is ignored.
        boolean checkBoxValue = this.checkBox.isChecked();
        // チェックボックスの状態を設定として保存する
        SqliteWrapper.getInstance().setSystemSettingValue(this.activity.getApplicationContext(), "SearchPublicRoom", checkBoxValue);
        // 呼び出しもとのダイアログを閉じる
        dialog.cancel();
        // ダイアログの参照をnullに初期化
        this.activity.explanationDialog = null;
    }
}
