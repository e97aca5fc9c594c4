/*
 * Turns a capacity spinner position into settingActivity.capacity and sets settingLogic.roomLoaded
 * only when the value actually changes.
 */
package app.room.setting.listener;

import android.view.View;
import android.widget.AdapterView;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

/**
 * Capacity spinner: position 0 is a capacity of 1. Only a real change counts as an edit, so the
 * selection the screen makes itself does not.
 */
public class RoomItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public final SettingRoomActivity settingActivity;

    public RoomItemSelectedListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 gives 1 and position 4 gives 5; re-selecting position 2 while capacity is 3
        // changes nothing.
        int capacity = position + 1;
        if (settingActivity.capacity != capacity) {
            settingActivity.capacity = capacity;
            settingActivity.settingLogic.roomLoaded = true;
        }
    }

    /**
     * With nothing selected, capacity keeps its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
