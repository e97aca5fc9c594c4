/*
 * Each click inverts the held check box and saves the new state as NotificationDialog through
 * SqliteWrapper: 1 for checked, 0 for unchecked. Example: a checked box becomes unchecked and 0 is
 * written.
 */
package ui.notify.setting;

import android.view.View;
import android.widget.CheckBox;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.task.main.tab.others.notification.NotifySettingActivity;

/**
 * 通知設定画面のクリック時にチェックを反転する
 * リスナー.
 */
public class NotifyToggleClickListener implements View.OnClickListener {
    public final NotifySettingActivity activity;
    public final CheckBox checkBox;
    public NotifyToggleClickListener(NotifySettingActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }
    @Override
    public void onClick(View view) {
        boolean isChecked = !checkBox.isChecked();
        checkBox.setChecked(isChecked);
        SqliteWrapper.getInstance().updateSystemSettingValue(activity.getApplicationContext(), "NotificationDialog", isChecked ? 1L : 0L);
    }
}
