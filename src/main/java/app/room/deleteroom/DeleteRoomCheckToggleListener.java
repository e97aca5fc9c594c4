/*
 * Flips the remember check box on each click of the attached view, so a click there acts like a
 * click on the box.
 */
package app.room.deleteroom;

import android.view.View;
import android.widget.CheckBox;

import com.veldevo.welvorix.android.task.main.tab.rooms.deleteroom.DeleteRoomActivity;

public class DeleteRoomCheckToggleListener implements View.OnClickListener {

    public final CheckBox rememberCheckBox;

    public DeleteRoomCheckToggleListener(final DeleteRoomActivity activity, final CheckBox rememberCheckBox) {
        this.rememberCheckBox = rememberCheckBox;
    }

    @Override
    public void onClick(final View v) {
        // The state is read and then negated, so two clicks bring the box back to where it
        // started.
        rememberCheckBox.setChecked(!rememberCheckBox.isChecked());
    }
}
