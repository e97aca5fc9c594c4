/*
 * Builds the room settings from the current views at click time rather than from the fields the
 * watchers keep, and passes them with the activity's ids, capacity and timestamps to
 * settingLogic.setRoom. Name, password state, greeting and hint are also written back to the
 * activity on the way. Tags and NG words are turned into word lists by splitWords.
 */
package app.room.setting.listener;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import app.storage.Log;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;
import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;

/**
 * 保存ボタン: reads the whole form and hands it to the settings logic, which checks it and runs
 * the save chain.
 */
public class SaveRoomClickListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;

    public SaveRoomClickListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        SettingRoomActivity a = settingActivity;

        a.roomName = ((EditText) a.findViewById(R.id.roomTitle)).getText().toString();
        String gist = ((EditText) a.findViewById(R.id.roomComment)).getText().toString();
        ArrayList<String> tags = splitWords(((EditText) a.findViewById(R.id.roomTags)).getText().toString());

        // Openness on is a public room; otherwise the P2P switch picks P2P-limited over limited.
        int openness;
        // Openness wins over P2P: with both on, the room is PUBLIC; with only P2P on, P2P_LIMITED;
        // with neither, LIMITED.
        if (((SwitchCompat) a.findViewById(R.id.opennessCheckBox)).isChecked()) {
            openness = RoomData.OPENNESS.PUBLIC.getIndex();
        } else if (((SwitchCompat) a.findViewById(R.id.p2pOpennessCheckBox)).isChecked()) {
            openness = RoomData.OPENNESS.P2P_LIMITED.getIndex();
        } else {
            openness = RoomData.OPENNESS.LIMITED.getIndex();
        }
        boolean denialGuest = ((SwitchCompat) a.findViewById(R.id.permissionCheckBox)).isChecked();
        boolean hero = ((SwitchCompat) a.findViewById(R.id.heroModeCheckBox)).isChecked();
        // Read as shown; HeroModeClickListener already unchecks it whenever hero mode goes off.
        boolean highQuality = ((SwitchCompat) a.findViewById(R.id.highQualityCheckBox)).isChecked();

        a.limitPassword = ((SwitchCompat) a.findViewById(R.id.limitPasswordCheckBox)).isChecked();
        a.greeting = ((EditText) a.findViewById(R.id.limitPasswordEdit)).getText().toString();
        a.hint = ((EditText) a.findViewById(R.id.limitPasswordHintEdit)).getText().toString();

        boolean ngEnable = ((SwitchCompat) a.findViewById(R.id.ngCheckBox)).isChecked();
        // The words are split even when ngEnable is false, so the list goes to setRoom either way.
        ArrayList<String> ngWords = splitWords(((EditText) a.findViewById(R.id.ngWords)).getText().toString());

        if (Log.isEnabled()) {
            Log.debug("SettingRoomActivity", "save openness:" + openness + " capacity:" + a.capacity);
        }
        a.settingLogic.setRoom(a.roomId, a.roomIdText, a.roomName, openness, a.capacity, a.createdTime, a.updatedTime,
                gist, hero, highQuality, denialGuest, a.limitPassword, a.greeting, a.hint, tags, null, ngEnable, ngWords);
    }

    /**
     * Words separated by spaces, full-width ones included; empty words are dropped.
     */
    public static ArrayList<String> splitWords(String text) {
        ArrayList<String> words = new ArrayList<String>();
        for (String word : text.replaceAll("\u3000", " ").trim().split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

}
