/*
 * Flips the given CheckBox on any click of the view it is set on, so a whole row acts as the box's
 * tap target; setChecked also fires the box's own change listeners.
 */
package app.room.setting.listener;

import android.view.View;
import android.widget.CheckBox;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

/**
 * Tapping the row of the openness explanation's "show again" box toggles the box.
 */
public class CheckBoxToggleListener implements View.OnClickListener {

    public final CheckBox checkBox;

    public CheckBoxToggleListener(SettingRoomActivity settingActivity, CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        checkBox.setChecked(!checkBox.isChecked());
    }

}
