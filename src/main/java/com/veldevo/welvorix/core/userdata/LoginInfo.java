package com.veldevo.welvorix.core.userdata;

import app.storage.Log;

import java.io.Serializable;
import java.util.UUID;

/**
 * ログイン情報
 * <p>
 * ログインに必要な認証データを持つ
 * </p>
 */
@SuppressWarnings("unused")
public class LoginInfo implements Serializable, Cloneable {

	/** Logger boolean. */
	public static final boolean debugLog = true;
	public static final long serialVersionUID = 6917759931592951387L;

	/**
	 * ログインID<br>
	 */
	public String loginId = "";
	/**
	 * 電話番号<br>
	 */
	public String phoneNumber = "";
	/**
	 * パスワード<br>
	 */
	public String password = "";
	/**
	 * UUID<br>
	 */
	public String uuid = UUID.randomUUID().toString();
	/**
	 * ユーザID
	 */
	public long userId = -1;
	/**
	 * SQLite Encrypt Pass
	 */
	public String sqlitePassword = "";

	/**
	 * Init runs after the field initializers, so a new object starts with empty strings, a fresh
	 * random UUID and user ID -1.
	 */
	public LoginInfo() {
		init();
	}

	// ---------------------------------------------------------------
	//
	// ■ Getter ■
	//
	// ---------------------------------------------------------------
	/**
	 * ログインIDを取得<br>
	 *
	 * @return ログインID
	 */
	public String getLoginId() {
		return loginId;
	}

	/**
	 * パスワードを取得
	 *
	 * @return パスワード
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * 電話番号を取得
	 *
	 * @return {@link #phoneNumber}
	 */
	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	/**
	 * @return SQLite Encrypt Pass
	 */
	public String getSqlitePassword() {
		return this.sqlitePassword;
	}

	/**
	 * ユーザIDを取得
	 *
	 * @return ユーザID
	 */
	public long getUserId() {
		return userId;
	}

	/**
	 * UUIDを取得
	 *
	 * @return the uuid {@link #uuid}
	 */
	public String getUuid() {
		return this.uuid;
	}

	/**
	 * 初期化
	 */
	public void init() {
		// Each check is a separate null test, so init can be called again at any time and only
		// replaces missing values with the defaults.
		if (Log.isEnabled()) {
			Log.debug(LoginInfo.class.getSimpleName(), "call init()!!!");
		}
		if (phoneNumber == null) {
			phoneNumber = ""; //$NON-NLS-1$
		}
		if (password == null) {
			password = ""; //$NON-NLS-1$
		}
		// Field initializers already generate a UUID, so this only matters when init runs again
		// after the field was cleared.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}
		// Zero is treated as unset and turned into -1, so a user ID of 0 can never survive init.
		if (userId == 0) {
			userId = -1;
		}
		if (loginId == null) {
			loginId = "";
		}
		if (sqlitePassword == null) {
			sqlitePassword = ""; //$NON-NLS-1$
		}
	}

	/**
	 * The password and SQLite password are always masked as "****" here. Every other field is
	 * logged as it stands.
	 */
	public void print() {
		if (Log.isEnabled()) {
			StringBuilder sb = null;
			sb = new StringBuilder("getLoginId()="); //$NON-NLS-1$
			sb.append(getLoginId());
			Log.debug(LoginInfo.class.getSimpleName(), sb.toString());
			sb.setLength(0);

			sb.append("getPhoneNumber()="); //$NON-NLS-1$
			sb.append(getPhoneNumber());
			Log.debug(LoginInfo.class.getSimpleName(), sb.toString());
			sb.setLength(0);

			// パスワードはログに出力しない
			sb.append("getPassword()="); //$NON-NLS-1$
			sb.append("****"); //$NON-NLS-1$
			Log.debug(LoginInfo.class.getSimpleName(), sb.toString());
			sb.setLength(0);

			sb.append("getUuid()="); //$NON-NLS-1$
			sb.append(getUuid());
			Log.debug(LoginInfo.class.getSimpleName(), sb.toString());
			sb.setLength(0);

			sb.append("getUserId()="); //$NON-NLS-1$
			sb.append(getUserId());
			Log.debug(LoginInfo.class.getSimpleName(), sb.toString());
			sb.setLength(0);

			sb.append("getSqlitePassword()="); //$NON-NLS-1$
			sb.append("****"); //$NON-NLS-1$
			Log.debug(LoginInfo.class.getSimpleName(), sb.toString());
			sb.setLength(0);
		}
	}

	// ---------------------------------------------------------------
	//
	// ■ Setter ■
	//
	// ---------------------------------------------------------------
	/**
	 * ログインIDを設定<br>
	 *
	 * @param loginId
	 *            ログインID
	 */
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	/**
	 * パスワードを設定
	 *
	 * @param password
	 *            パスワード
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 電話番号を設定<br>
	 *
	 * @param phoneNumber
	 *            the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * SQLite Encrypt Passを設定
	 *
	 * @param sqlitePassword
	 */
	public void setSqlitePassword(String sqlitePassword) {
		this.sqlitePassword = sqlitePassword;
	}

	/**
	 * ユーザIDを設定
	 *
	 * @param userId
	 *            ユーザID
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * UUIDを設定
	 *
	 * @param uuid
	 *            UUID
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	// ---------------------------------------------------------------
	//
	// ■ その他 ■
	//
	// ---------------------------------------------------------------

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[LoginId:"); //$NON-NLS-1$
		sb.append(getLoginId()).append(","); //$NON-NLS-1$
		sb.append("PhoneNumber:").append(getPhoneNumber()).append(","); //$NON-NLS-1$ //$NON-NLS-2$
		// As in print, the password and SQLite password are masked.
		sb.append("Password:").append("****").append(","); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append("Uuid:").append(getUuid()).append(","); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("UserId:").append(getUserId()).append(","); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("SqlitePassword:").append("****").append("]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return sb.toString();
	}

	@Override
	public LoginInfo clone() {
		// The copy is built through the constructor, so init runs on it before the fields are
		// overwritten. The strings are shared with this object rather than copied.
		LoginInfo result = new LoginInfo();
		result.loginId = loginId;
		result.phoneNumber = phoneNumber;
		result.password = password;
		result.uuid = uuid;
		result.userId = userId;
		result.sqlitePassword = sqlitePassword;
		return result;
	}
}
