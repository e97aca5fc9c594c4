/*
 * The logic reads each setting's sound index and vibration flag from the screen and saves them
 * back per SettingSound mode. It also reports when a request starts, when a connection error
 * occurs, and when the setting is completed.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.SoundSettingLogic;

/**
 * Callbacks for the sound setting screen.
 */
public interface SoundSettingView {
    void onBackRequested();
    /**
     * Returns the saved sound index of the given setting.
     */
    int getSoundIndex(SoundSettingLogic.SettingSound mode);
    boolean isVibrationEnabled(SoundSettingLogic.SettingSound mode);
    void onRequestStarted();
    void onConnectionError();
    void onSettingCompleted();
    /**
     * Stores the sound index and the vibration flag of the given setting.
     */
    void saveSoundSetting(SoundSettingLogic.SettingSound mode, int soundId, boolean vibrationFlg);
}
