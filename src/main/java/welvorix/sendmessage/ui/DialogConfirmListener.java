/*
 * Saves the dialog checkbox state as the "SendMessage" system setting, cancels the dialog and
 * clears the activity's dialog reference.
 */
package welvorix.sendmessage.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * ダイアログのチェック状態を設定に保存してダイアログを閉じる.
 */
public class DialogConfirmListener implements DialogInterface.OnClickListener
{
    public final SendMessageActivity activity;
    public final CheckBox checkBox;

    public DialogConfirmListener(final SendMessageActivity activity, final CheckBox checkBox)
    {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        final boolean status = checkBox.isChecked();
        SqliteWrapper.getInstance().setSystemSettingValue(activity, "SendMessage", status);

        dialog.cancel();
        // Clearing the reference matters because SendErrorDialogTask will not show a new dialog
        // while activity.dialog is non-null.
        activity.dialog = null;
    }
}
