package com.veldevo.welvorix.core.logic;

import app.callback.SoundSettingView;
import app.welvorix.callback.RefCountedHolder;

public class SoundSettingLogic implements RefCountedHolder {

    public SettingSound selectedSound = SettingSound.NONE;
    public SoundSettingView view = null;
    public byte viewRefCount = 0;

    // Reference-counted: the view is cleared only when the last holder detaches
    public void setView(SoundSettingView view) {
        if (view == null) {
            viewRefCount--;
            if (viewRefCount == 0) {
                this.view = null;
            }
        } else {
            viewRefCount++;
            this.view = view;
        }
    }

    /**
     * Reports whether the view's current index or on/off flag for selectedSound differs from the
     * saved values. Returns false when no view is attached.
     */
    public boolean isChanged() {
        if (view == null) {
            return false;
        }

        return view.getSoundIndex(selectedSound) != savedIndex
                || view.isSoundEnabled(selectedSound) != savedFlag;
    }

    public int savedIndex = 0;
    public boolean savedFlag = false;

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
