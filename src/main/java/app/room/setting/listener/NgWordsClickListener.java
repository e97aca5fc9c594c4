/*
 * Toggles the NG word switch on a row click, copies the new state into ngWordEnabled, turns the
 * words field's focus and editing on or off to match, and sets settingLogic.roomLoaded.
 */
package app.room.setting.listener;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

// NGワード設定をトグルするリスナー
public class NgWordsClickListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;

    public NgWordsClickListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        SwitchCompat ngCheckBox = settingActivity.findViewById(R.id.ngCheckBox);
        boolean isChecked = !ngCheckBox.isChecked();
        ngCheckBox.setChecked(isChecked);
        settingActivity.ngWordEnabled = isChecked;

        // The words can only be edited while the option is on.
        EditText editText = settingActivity.findViewById(R.id.ngWords);
        // The text is kept while the field is off; SaveRoomClickListener still reads and splits it
        // on save.
        editText.setFocusable(isChecked);
        editText.setFocusableInTouchMode(isChecked);
        editText.setEnabled(isChecked);

        settingActivity.settingLogic.roomLoaded = true;
    }

}
