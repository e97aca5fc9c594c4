/*
 * Dialog button handler that saves the CheckBox's current checked state to the system settings
 * store under the key SettingGcm, then cancels the dialog.
 */
package app.gcm.listener;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.task.main.tab.others.notification.gcmsetting.SettingGcmActivity;

public class GcmSettingConfirmListener  implements DialogInterface.OnClickListener {
    private final SettingGcmActivity activity;
    private final CheckBox checkBox;

    public GcmSettingConfirmListener(SettingGcmActivity activity2, CheckBox checkBox2) {
        this.activity = activity2;
        this.checkBox = checkBox2;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The state is read at click time, so it reflects whatever the user toggled while the
        // dialog was open.
        boolean checked = this.checkBox.isChecked();
        SqliteWrapper.getInstance().setSystemSettingValue(this.activity, "SettingGcm", checked);
        dialog.cancel();
        // Clearing dialog15 after cancelling drops the activity's reference to the closed dialog.
        this.activity.dialog15 = null;
    }
}
