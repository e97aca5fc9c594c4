/*
 * After each edit of the room comment, shows its weighted length from WeightedLengthFilter over 40
 * in roomCommentLimit, then sets settingLogic.roomLoaded to true.
 */
package app.room.setting.listener;

import android.text.Editable;
import android.widget.TextView;

import app.ui.common.SimpleTextWatcher;
import app.ui.common.WeightedLengthFilter;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

/**
 * 説明のテキストが変更されたらメーターを更新するTextWatcher
 */
public class RoomCommentWatcher extends SimpleTextWatcher {

    public final SettingRoomActivity settingActivity;

    public RoomCommentWatcher(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();

        int length = WeightedLengthFilter.getWeightedLength(text);
        TextView roomCommentLimit = settingActivity.findViewById(R.id.roomCommentLimit);
        // Example: a weighted length of 12 is shown as "12/40". The text itself is only measured
        // here, never trimmed.
        roomCommentLimit.setText(length + "/" + 40);

        settingActivity.settingLogic.roomLoaded = true;
    }

}
