/*
 * Confirms the delete-room dialog by storing whether the remember box is checked, then closes the
 * dialog and clears the activity's handle on it.
 */
package app.room.deleteroom;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.db.SqliteWrapper;
import com.veldevo.welvorix.android.task.main.tab.rooms.deleteroom.DeleteRoomActivity;

public class DeleteRoomConfirmListener implements DialogInterface.OnClickListener {

    public final DeleteRoomActivity activity;
    public final CheckBox rememberCheckBox;

    public DeleteRoomConfirmListener(final DeleteRoomActivity activity, final CheckBox rememberCheckBox) {
        this.activity = activity;
        this.rememberCheckBox = rememberCheckBox;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        boolean flag = rememberCheckBox.isChecked();
        // Stored under the key "DeleteRoom", while the exit-room confirm uses "ExitRoom", so the
        // two remembered choices stay separate.
        SqliteWrapper.getInstance().setSystemSettingValue(activity.getApplicationContext(), "DeleteRoom", flag);
        dialog.cancel();
        // Set to null only after cancel, so the activity never keeps a reference to a dismissed
        // dialog.
        activity.dialog2 = null;
    }
}
