/*
 * Holds the state of the password-setting screen: a listener with a registration count, a
 * pending-change flag and a LoginLogic reference. It also has static helpers that hash a password
 * to an MD5 hex string and test whether a string holds only digits. release and showScreen forward
 * to the listener only when one is registered.
 */
package com.veldevo.welvorix.core.logic;

import app.welvorix.callback.RefCountedHolder;
import app.callback.SettingPasswordListener;

import crypto.text.TextUtils2;

import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class SettingPasswordLogic implements RefCountedHolder {

	public enum SCREEN {
		UPDATE_PASS,
		NEW_PASS;
	}

	/**
	 * Returns null when the MD5 algorithm is unavailable, so callers must handle a null result.
	 */
	public static String hashPassword (String s) {

		try {
			return TextUtils2.md5Hex(s);
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		}

		return null;
	}

	public LoginLogic loginLogic = null;
	
	/** listener */
	public SettingPasswordListener screenListener = null;
	public byte listenerCount = 0;

	public void setScreenListener(SettingPasswordListener listener) {

		if ( listener == null ) {
			listenerCount--;
			if ( listenerCount == 0 ) {
				this.screenListener = null;
			}
		} else {
			listenerCount++;
			this.screenListener = listener;
		}
	}

	public boolean hasPendingChange = false;
	
	public SettingPasswordLogic() {
	}

	public void release() {
		if ( screenListener != null ) {
			screenListener.onPasswordBack();
		}
	}

	public void showScreen (SCREEN screen) {
		
		if ( screenListener != null ) {
			screenListener.showPasswordScreen(screen);
		}
	}

	public static boolean isNumeric (String digits) {

		// The pattern allows zero digits, so an empty string returns true; "0123" returns true and
		// "12a" returns false.
		return Pattern.compile("^[0-9]*$").matcher(digits).find();
	}
}
