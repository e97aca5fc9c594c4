/*
 * Flips the remember check box on each click of the attached view, so a click there acts like a
 * click on the box.
 */
package app.room.exitroom;

import android.view.View;
import android.widget.CheckBox;

import com.veldevo.welvorix.android.task.main.tab.rooms.exitroom.ExitRoomActivity;

public class ExitRoomCheckToggleListener implements View.OnClickListener {

    public final CheckBox rememberCheckBox;

    public ExitRoomCheckToggleListener(final ExitRoomActivity activity, final CheckBox rememberCheckBox) {
        this.rememberCheckBox = rememberCheckBox;
    }

    @Override
    public void onClick(final View v) {
        // Reads and then negates the current state; two clicks return the box to its starting
        // value.
        rememberCheckBox.setChecked(!rememberCheckBox.isChecked());
    }
}
