/*
 * Holds an AccountSettingListener with its registration count and defines the NEXT_SCENE choices;
 * it has no methods of its own.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.AccountSettingListener;
import app.welvorix.callback.RefCountedHolder;

public class AccountSettingLogic implements RefCountedHolder {
    public enum NEXT_SCENE {
        EDIT_PROFILE, PASSWORD, MOVING, FAQ;
    }

    public AccountSettingListener listener = null;
    public byte listenerCount = 0;
}
