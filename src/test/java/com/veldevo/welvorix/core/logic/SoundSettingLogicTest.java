/*
 * Checks when SoundSettingLogic.isChanged reports a change, using a view stub with fixed stored
 * values. isChanged compares the chosen sound index and vibration with the view's stored values
 * for the current mode, and with no listener set it always reports no change.
 */
package com.veldevo.welvorix.core.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.callback.SoundSettingView;

import com.veldevo.welvorix.core.logic.SoundSettingLogic.SettingSound;

import org.junit.Test;

/**
 * J90: the sound screen saves (and asks before leaving) only when the chosen sound or vibration
 * differs from the stored one of the setting being edited.
 */
public class SoundSettingLogicTest {

    /** Stored: ringtone 3 with vibration, room update sound 1 without. */
    private final SoundSettingView screen = new SoundSettingView() {
        // Stored values: the ringtone uses sound 3 with vibration, and every other mode uses sound
        // 1 without it.
        @Override public int getSoundIndex(SettingSound mode) { return mode == SettingSound.RINGTONE ? 3 : 1; }
        @Override public boolean isVibrationEnabled(SettingSound mode) { return mode == SettingSound.RINGTONE; }
        @Override public void onBackRequested() { }
        @Override public void onRequestStarted() { }
        @Override public void onConnectionError() { }
        @Override public void onSettingCompleted() { }
        @Override public void saveSoundSetting(SettingSound mode, int soundId, boolean vibrationFlg) { }
    };

    @Test
    public void aChangeIsTheChosenSoundOrVibrationAgainstTheStoredOne() {
        SoundSettingLogic logic = new SoundSettingLogic();
        logic.soundSettingSetupMode = SettingSound.RINGTONE;
        logic.soundIndexTemp = 3;
        logic.vibrationTemp = true;
        // No listener is set yet, so there is nothing to compare against and this is not a change.
        assertFalse(logic.isChanged());

        logic.setListener(screen);
        assertFalse(logic.isChanged());
        logic.vibrationTemp = false;
        assertTrue(logic.isChanged());

        // the same choice is a change for the room update sound, whose stored values differ
        logic.vibrationTemp = true;
        logic.soundSettingSetupMode = SettingSound.ROOM_UPDATE;
        // The choice of sound 3 with vibration differs from the room update's stored sound 1
        // without vibration.
        assertTrue(logic.isChanged());
        logic.soundIndexTemp = 1;
        logic.vibrationTemp = false;
        assertFalse(logic.isChanged());

        logic.setListener(null);
        logic.soundIndexTemp = 5;
        // Removing the listener turns comparison off again, so even sound 5 is not a change.
        assertFalse(logic.isChanged());
    }
}
