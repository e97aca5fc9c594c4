package com.veldevo.welvorix.core.logic;

import app.callback.SoundSettingView;
import app.welvorix.callback.RefCountedHolder;

public class SoundSettingLogic implements RefCountedHolder {

    public SettingSound soundSettingSetupMode = SettingSound.NONE;
    public SoundSettingView listener = null;
    public byte viewRefCount = 0;

    // Reference-counted: the view is cleared only when the last holder detaches
    public void setListener(SoundSettingView view) {
        if (view == null) {
            viewRefCount--;
            if (viewRefCount == 0) {
                this.listener = null;
            }
        } else {
            viewRefCount++;
            this.listener = view;
        }
    }

    /**
     * Reports whether the view's current index or on/off flag for soundSettingSetupMode differs from the
     * saved values. Returns false when no view is attached.
     */
    public boolean isChanged() {
        if (listener == null) {
            return false;
        }

        return listener.getSoundIndex(soundSettingSetupMode) != soundIndexTemp
                || listener.isVibrationEnabled(soundSettingSetupMode) != vibrationTemp;
    }

    public int soundIndexTemp = 0;
    public boolean vibrationTemp = false;

    public enum SettingSound {
        /**
         * The index values run from 0 to 5, with NONE as 5.
         */
        ROOM_UPDATE(0), PRIVATE_GCM(1), PUBLIC_GCM(2), LIMITED_GCM(3), RINGTONE(4), NONE(5);

        public int index;

        SettingSound(int i) {
            index = i;
        }
    }
}
