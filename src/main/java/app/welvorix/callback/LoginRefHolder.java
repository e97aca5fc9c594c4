/*
 * Holds a LoginLogic and a PinInputView counted in a byte. setRef with a view adds one and stores
 * it; setRef(null) subtracts one and drops the view once the count reaches 0.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.LoginLogic;

import app.callback.PinInputView;

public class LoginRefHolder implements RefCountedHolder {
    public LoginLogic loginLogic = null;
    public PinInputView ref = null;
    public byte refCount = 0;
    public String name = "";

    public LoginRefHolder() {
    }

    public void setRef(PinInputView pinInputView) {
        if (pinInputView == null) {
            int i = this.refCount - 1;
            this.refCount = (byte) i;
            if (i == 0) {
                this.ref = null;
                return;
            }
            return;
        }
        // The byte count wraps, so the 128th registration starting from 0 makes it -128.
        this.refCount = (byte) (this.refCount + 1);
        this.ref = pinInputView;
    }
}
