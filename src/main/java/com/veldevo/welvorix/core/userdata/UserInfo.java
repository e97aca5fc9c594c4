/*
 * Holds a user's settings: call blocking, the PIN lock flag and its code, a theme index and an
 * icon path. The constructor runs init, which puts empty strings in place of nulls and -1 in place
 * of a theme index of 0. print writes each value as its own debug log entry with the PIN code
 * masked, toString builds a one-line form, and clone returns a separate object holding the same
 * values.
 */
package com.veldevo.welvorix.core.userdata;

import app.storage.Log;

import java.io.Serializable;

/**
 * ユーザーのデータを保持<br>
 */
@SuppressWarnings("unused")
public class UserInfo implements Serializable, Cloneable {

	/** Logger boolean. */
	public static final boolean debugLog = true;

	/**
	 * Fixing the id stops Java serialization from deriving it from the class layout, so stored
	 * instances still deserialize after compatible changes.
	 */
	public static final long serialVersionUID = 4612129825329049818L;

	/**
	 * 着信拒否設定
	 */
	public boolean denyPhoneFlag = false;
	/**
	 * PINロックの設定か否か
	 */
	public boolean pinLockFlag = false;
	/**
	 * PINロックのコード
	 */
	public String pinLockCode = "";
	/**
	 * テーマIndex
	 */
	public int themeIndex = -1;
	/**
	 * アイコンパス<br>
	 */
	public String iconPath = "";

	/**
	 * Field initializers have already run at this point, so init finds no nulls and no 0 theme
	 * here; inside the constructor it only logs.
	 */
	public UserInfo() {
		init();
	}

	// ---------------------------------------------------------------
	//
	// ■ Getter ■
	//
	// ---------------------------------------------------------------
	/**
	 * iconパス
	 *
	 * @return {@link #iconPath}
	 */
	public String getIconPath() {
		return iconPath;
	}

	/**
	 * PINロックのコード<br>
	 *
	 * @return {@link #pinLockCode}
	 */
	public String getPinLockCode() {
		return pinLockCode;
	}

	/**
	 * テーマIndex
	 *
	 * @return {@link #themeIndex}
	 */
	public int getThemeIndex() {
		return themeIndex;
	}

	/**
	 * Can be called again after setters or deserialization have stored null strings. It only
	 * repairs the three fields checked below and leaves both boolean flags as they are.
	 */
	public void init() {
		if (Log.isEnabled()) {
			Log.debug(UserInfo.class.getSimpleName(), "call init()!!!");
		}
		if (pinLockCode == null) {
			pinLockCode = ""; //$NON-NLS-1$
		}
		// A theme index of 0 is read as unset. For example, setThemeIndex(0) followed by init()
		// leaves getThemeIndex() at -1, while any other value, negatives included, is kept.
		if (themeIndex == 0) {
			themeIndex = -1;
		}
		if (iconPath == null) {
			iconPath = ""; //$NON-NLS-1$
		}
	}

	/**
	 * 着信拒否設定
	 *
	 * @return {@link #denyPhoneFlag}
	 */
	public boolean isDenyPhone() {
		return denyPhoneFlag;
	}

	/**
	 * PINロックの設定か否か
	 *
	 * @return {@link #pinLockFlag}
	 */
	public boolean isPinLock() {
		return pinLockFlag;
	}

	/**
	 * Does nothing unless logging is enabled. One builder is reused and cleared with setLength(0)
	 * after each entry, so no text from one value leaks into the next.
	 */
	public void print() {
		if (Log.isEnabled()) {
			StringBuilder sb = null;
			sb = new StringBuilder("isDenyPhone()="); //$NON-NLS-1$
			sb.append(isDenyPhone());
			Log.debug(UserInfo.class.getSimpleName(), sb.toString());
			sb.setLength(0);

			sb.append("isPinLock()="); //$NON-NLS-1$
			sb.append(isPinLock());
			Log.debug(UserInfo.class.getSimpleName(), sb.toString());
			sb.setLength(0);

			// PINコードはログに出力しない
			sb.append("getPinLockCode()="); //$NON-NLS-1$
			sb.append("****"); //$NON-NLS-1$
			Log.debug(UserInfo.class.getSimpleName(), sb.toString());
			sb.setLength(0);

			sb.append("getThemeIndex()="); //$NON-NLS-1$
			sb.append(getThemeIndex());
			Log.debug(UserInfo.class.getSimpleName(), sb.toString());
			sb.setLength(0);

			sb.append("getIconPath()="); //$NON-NLS-1$
			sb.append(getIconPath());
			Log.debug(UserInfo.class.getSimpleName(), sb.toString());
			sb.setLength(0);
		}
	}

	/**
	 * 着信拒否フラグ
	 *
	 * @param denyPhoneFlag
	 *            {@link #denyPhoneFlag}
	 */
	public void setDenyPhoneFlag(boolean denyPhoneFlag) {
		this.denyPhoneFlag = denyPhoneFlag;
	}

	/**
	 * iconパス
	 *
	 * @param iconPath
	 *            {@link #iconPath}
	 */
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	/**
	 * PINロックのコード<br>
	 *
	 * @param pinLockCode
	 *            {@link #pinLockCode}
	 */
	public void setPinLockCode(String pinLockCode) {
		this.pinLockCode = pinLockCode;
	}

	/**
	 * PINロックの設定か否か<br>
	 *
	 * @param pinLockFlag
	 *            {@link #pinLockFlag}
	 */
	public void setPinLockFlag(boolean pinLockFlag) {
		this.pinLockFlag = pinLockFlag;
	}

	/**
	 * テーマIndex
	 *
	 * @param themeIndex
	 *            {@link #themeIndex}
	 */
	public void setThemeIndex(int themeIndex) {
		this.themeIndex = themeIndex;
	}

	// ---------------------------------------------------------------
	//
	// ■ その他 ■
	//
	// ---------------------------------------------------------------
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[DenyPhone:"); //$NON-NLS-1$
		sb.append(isDenyPhone()).append(","); //$NON-NLS-1$
		sb.append("PinLock:").append(isPinLock()).append(","); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("PinLockCode:").append(getPinLockCode()).append(","); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("ThemeIndex:").append(getThemeIndex()).append(","); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("IconPath:").append(getIconPath()).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
		return sb.toString();
	}

	/**
	 * Copies each field into a new UserInfo instead of calling Object.clone, so no
	 * CloneNotSupportedException can occur. The new object's constructor runs init and logs before
	 * these assignments overwrite its defaults.
	 */
	@Override
	public UserInfo clone() {
		UserInfo result = new UserInfo();
		result.denyPhoneFlag = this.denyPhoneFlag;
		result.pinLockFlag = this.pinLockFlag;
		result.pinLockCode = this.pinLockCode;
		result.themeIndex = this.themeIndex;
		result.iconPath = this.iconPath;
		return result;
	}
}
