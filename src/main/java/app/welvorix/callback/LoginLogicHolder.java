package app.welvorix.callback;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.LoginLogic;

import app.callback.LoginSettingListener;

/**
 * Holds one login-setting listener together with a byte reference count.
 */
public class LoginLogicHolder implements RefCountedHolder {
    public LoginLogic phoneNumberLogic = null;
    public LoginSettingListener ref = null;
    public byte refCount = 0;

    public LoginLogicHolder() {
    }

    /**
     * A null listener releases one reference. The stored listener is cleared only when the count
     * reaches 0. A non-null listener adds a reference and replaces the stored one.
     */
    public void setLogicRef(LoginSettingListener listener) {
        if (listener == null) {
            int i = this.refCount - 1;
            this.refCount = (byte) i;
            if (i == 0) {
                this.ref = null;
                return;
            }
            return;
        }
        this.refCount = (byte) (this.refCount + 1);
        this.ref = listener;
    }

    public void applyLogin(boolean enabled, String s) {
        // Nothing happens until both the logic and a listener are set.
        if (this.phoneNumberLogic == null || this.ref == null) {
            return;
        }
        if (this.phoneNumberLogic.hasUserInfo()) {
            this.phoneNumberLogic.savePinLock(enabled, s);
        }
        MainUserData inst = MainUserData.getInstance();
        // The muted flag always mirrors enabled, even when no user info is present to save.
        if (enabled) {
            inst.muted = true;
        } else {
            inst.muted = false;
        }
        this.ref.onLoginSettingChanged();
    }
}
