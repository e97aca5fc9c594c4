/*
 * Lists the sound settings by binding SOUND_ITEMS to a ListView through SoundSelectAdapter and
 * handing item taps to SoundItemClickListener, which gets the same adapter. Toolbar home closes
 * the screen.
 */
package com.veldevo.welvorix.android.task.main.tab.others.soundsetting;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import app.soundsetting.SoundItem;
import app.soundsetting.SoundSelectAdapter;
import app.soundsetting.SoundItemClickListener;
import app.base.AppBaseActivity;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.logic.SoundSettingLogic;

import java.util.ArrayList;

public class SettingSoundSelectActivity extends AppBaseActivity {

    /**
     * Two entries, each a title, a description and a setting kind; the list shows them in the
     * order of the add calls.
     */
    public static final ArrayList<SoundItem> SOUND_ITEMS = new ArrayList<SoundItem>() {{
        add(new SoundItem(R.string.sound_setting_room_update_se_title,
                R.string.sound_setting_room_update_se_description, SoundSettingLogic.SettingSound.ROOM_UPDATE));
        add(new SoundItem(R.string.sound_setting_ringtone_title,
                R.string.sound_setting_ringtone_description, SoundSettingLogic.SettingSound.RINGTONE));
    }};

    /**
     * Each activity instance creates its own SoundSettingLogic.
     */
    public SoundSettingLogic soundSettingLogic = new SoundSettingLogic();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_sound_select);

        setupToolbarWithNavigation(getString(R.string.sound_setting_title));

        ListView soundList = (ListView) findViewById(R.id.soundList);
        SoundSelectAdapter adapter = new SoundSelectAdapter(this, 0, SOUND_ITEMS);
        soundList.setAdapter(adapter);
        soundList.setOnItemClickListener(new SoundItemClickListener(this, adapter));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toolbar home just finishes, with no confirmation step.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
