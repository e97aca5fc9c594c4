/*
 * Handles a tap on a sound setting row: it writes the row's SettingSound into the selecting
 * activity's SoundSettingLogic and starts SoundSettingActivity with the id LogicManager returns
 * for that same logic object, so the opened screen reaches the logic through that id.
 */
package app.soundsetting;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SettingSoundSelectActivity;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SoundSettingActivity;
import com.veldevo.welvorix.core.logic.SoundSettingLogic;

/**
 * Opens the sound setting screen for the tapped row, handing the logic over through LogicManager.
 */
public class SoundItemClickListener implements AdapterView.OnItemClickListener {

    public final SettingSoundSelectActivity activity;
    public final SoundSelectAdapter adapter;

    public SoundItemClickListener(SettingSoundSelectActivity activity, SoundSelectAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SoundItem item = adapter.getItem(position);
        // A row with no item ignores the tap.
        if (item == null) {
            return;
        }

        SoundSettingLogic logic = activity.soundSettingLogic;
        // The mode is set on the activity's own logic before it is registered, so it is in place
        // when the opened screen reads it.
        logic.soundSettingSetupMode = item.settingSound;

        Intent intent = new Intent(activity, SoundSettingActivity.class);
        // The sound screen unregisters the id on read, so a fresh one is registered per launch.
        intent.putExtra("sound_setting_logic", LogicManager.instance.registerLogic(logic));
        activity.startActivity(intent);
    }
}
