/*
 * Dialog button handler that saves the checkbox state as the "Transfer" system setting, then
 * cancels the dialog and clears the activity's dialog reference.
 */
package app.share.listeners;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.task.main.tab.rooms.share.ShareActivity;

public class ShareTransferConfirmListener implements DialogInterface.OnClickListener {
    public final ShareActivity activity;
    public final CheckBox checkBox;

    public ShareTransferConfirmListener(ShareActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The box is read at click time, so the saved value is the state the user left it in.
        final boolean setting = checkBox.isChecked();
        SqliteWrapper.getInstance().setSystemSettingValue(activity.getApplicationContext(), "Transfer", setting);
        dialog.cancel();
        activity.dialog = null;
    }
}
