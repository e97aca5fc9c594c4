/*
 * When a dialog button is pressed, it reads the check box as it is at that moment and saves that
 * boolean as the TelreVo system setting. It then cancels the dialog and clears activity.dialog, so
 * the activity holds no reference to the closed dialog.
 */
package ui.notify.telrevo;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.TelreVoActivity;

/**
 * 遅延受信画面のダイアログ選択リスナー
 */
public class TelreVoDialogOkListener implements DialogInterface.OnClickListener {
    public final TelreVoActivity activity;
    public final CheckBox checkBox;
    public TelreVoDialogOkListener(TelreVoActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int option) {
        // チェック状態を保存
        boolean isChecked = checkBox.isChecked();
        SqliteWrapper.getInstance().setSystemSettingValue(activity, "TelreVo", isChecked);
        dialogInterface.cancel();
        // 選択ダイアログ参照を初期化
        activity.dialog = null;
    }
}
