/*
 * Holds a LoginLogic and a counted MarkerE listener. savePin stores the PIN lock setting, mirrors
 * it into MainUserData.muted and then notifies the listener.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.LoginLogic;

import app.callback.MarkerE;

public class LoginLogicHolder implements RefCountedHolder {
    public LoginLogic loginLogic = null;
    public MarkerE logicRef = null;
    public byte refCount = 0;

    public LoginLogicHolder() {
    }

    /**
     * A non-null listener raises refCount and replaces the stored one. A null lowers the count and
     * clears logicRef only when it reaches exactly 0. Example: two registrations then one null
     * leave count 1 and keep the listener; from 0, a null gives -1.
     */
    public void setLogicRef(MarkerE listener) {
        if (listener == null) {
            int i = this.refCount - 1;
            this.refCount = (byte) i;
            if (i == 0) {
                this.logicRef = null;
                return;
            }
            return;
        }
        this.refCount = (byte) (this.refCount + 1);
        this.logicRef = listener;
    }

    public void savePin(boolean enabled, String s) {
        // Without both a logic and a listener, nothing is saved or flagged.
        if (this.loginLogic == null || this.logicRef == null) {
            return;
        }
        if (this.loginLogic.hasUserInfo()) {
            this.loginLogic.savePinLock(enabled, s);
        }
        MainUserData inst = MainUserData.getInstance();
        // The flag follows enabled even when there is no user info and savePinLock was skipped.
        if (enabled) {
            inst.muted = true;
        } else {
            inst.muted = false;
        }
        this.logicRef.onMarkerE();
    }
}
