/*
 * Immutable row for a sectioned user list, holding either one user or a section header, each
 * tagged with the UserData.Section it belongs to. The two factories fix the header flag and fill
 * the unused fields, so callers can branch on isHeader and on the section checks.
 */
package com.veldevo.welvorix.android.data;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.data.UserData.Section;

import java.io.Serializable;

/**
 * Android用ルームデータ。
 * 
 */
public class AndroidUserData implements Serializable {

	public final UserData userData;
	public final String strHeader;
	public final boolean header;
	public final Section section;

	public AndroidUserData(final UserData userData, final Section section, final boolean header, final String strHeader) {

		this.userData = userData;
		this.strHeader = strHeader;
		this.header = header;
		this.section = section;
	}

	public static AndroidUserData createData(final UserData uData, final Section section) {

		// Data rows get an empty header string instead of null.
		return new AndroidUserData(uData, section, false, "");
	}

	public static AndroidUserData createHeader(final String strHeader_, final Section section) {

		// Header rows carry no user, so check isHeader before calling getUserData.
		return new AndroidUserData(null, section, true, strHeader_);
	}

	public boolean checkSection(final Section section_) {

		// Enum constants are compared by identity; a null section matches only a null argument.
		return this.section == section_;
	}

	/**
	 * @return the strHeader
	 */
	public String getHeader() {
		return strHeader;
	}

	/**
	 * @return the userData
	 */
	public UserData getUserData() {
		return userData;
	}

	/**
	 * @return the header
	 */
	public boolean isHeader() {
		return header;
	}

	/**
	 * おすすめリストユーザかを返す。
	 * 
	 * @return
	 */
	public boolean isRecommendedUser() {

		// Like checkSection, compares section by identity.
		return section == Section.RECOMMENDED;
	}

	/**
	 * リクエストリストユーザかを返す。
	 * 
	 * @return
	 */
	public boolean isRequestUser() {

		return section == Section.REQUEST;
	}
}
