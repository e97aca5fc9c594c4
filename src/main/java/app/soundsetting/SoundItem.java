/*
 * Holds the two string resource ids a sound list row shows and the SettingSound value that
 * SoundItemClickListener puts into the logic when the row is tapped.
 */
package app.soundsetting;

import com.veldevo.welvorix.core.logic.SoundSettingLogic;

/**
 * One row of the sound setting list: title and description strings and the setting it opens.
 */
public class SoundItem {

    public int titleResId;

    public int descriptionResId;

    public SoundSettingLogic.SettingSound settingSound;

    public SoundItem(int titleResId, int descriptionResId, SoundSettingLogic.SettingSound settingSound) {
        this.titleResId = titleResId;
        this.descriptionResId = descriptionResId;
        this.settingSound = settingSound;
    }
}
