/*
 * On each change it sets the held checkBox to the new state. It then writes the NotificationDialog
 * system setting through SqliteWrapper: 1 when checked, 0 when not. NotifyToggleClickListener
 * writes the same key with the same values.
 */
package ui.notify.setting;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.task.main.tab.others.notification.NotifySettingActivity;

/**
 * 通知設定画面のチェックボックスのクリック値変更リスナー
 */
public class NotifyCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final NotifySettingActivity activity;
    public final CheckBox checkBox;
    public NotifyCheckChangeListener(NotifySettingActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        checkBox.setChecked(isChecked);
        SqliteWrapper.getInstance().updateSystemSettingValue(activity.getApplicationContext(), "NotificationDialog", isChecked ? 1L : 0L);
    }
}
