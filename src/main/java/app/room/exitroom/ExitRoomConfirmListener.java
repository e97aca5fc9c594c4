/*
 * Confirms the exit-room dialog by saving the remember box state as the "ExitRoom" system setting,
 * then cancels the dialog and clears the activity's dialog2.
 */
package app.room.exitroom;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.db.SqliteWrapper;
import com.veldevo.welvorix.android.task.main.tab.rooms.exitroom.ExitRoomActivity;

public class ExitRoomConfirmListener implements DialogInterface.OnClickListener {

    public final ExitRoomActivity activity;
    public final CheckBox rememberCheckBox;

    public ExitRoomConfirmListener(final ExitRoomActivity activity, final CheckBox rememberCheckBox) {
        this.activity = activity;
        this.rememberCheckBox = rememberCheckBox;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The box is read before the dialog is cancelled, so the stored value is the choice on
        // screen at the moment of the click.
        boolean flag = rememberCheckBox.isChecked();
        SqliteWrapper.getInstance().setSystemSettingValue(activity.getApplicationContext(), "ExitRoom", flag);
        dialog.cancel();
        activity.dialog2 = null;
    }
}
