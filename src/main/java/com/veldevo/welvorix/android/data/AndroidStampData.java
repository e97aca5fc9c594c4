/*
 * Serializable row for a stamp list, built as one of four kinds by its constructors: a stamp, a
 * shop tab link (toShopDataFlag true), a text header (section type 2) or a campaign row (section
 * type 1); fields a constructor does not set keep their defaults.
 */
package com.veldevo.welvorix.android.data;

import com.veldevo.welvorix.core.StampData;

import java.io.Serializable;

public class AndroidStampData implements Serializable {

	/**
	 * Serialization also writes this object, so StampData must be Serializable whenever this field
	 * is set.
	 */
	public StampData stampData = null;

	public boolean toShopDataFlag = false;
	public int tabResourceId = 0;
	/**
	 * Stays 0 for stamp and tab rows; only the header and campaign constructors change it.
	 */
	public int iSectionType = 0;
	public String strHeader = "";
	/**
	 * Stays -1 unless the campaign constructor or setCampaignId sets it.
	 */
	public long campaignId = -1;

	public AndroidStampData(StampData stampData_) {

		stampData = stampData_;
		toShopDataFlag = false;
	}

	public AndroidStampData(int tabResourceId_) {

		tabResourceId = tabResourceId_;
		toShopDataFlag = true;
	}

	/**
	 * Leaves toShopDataFlag false, so a header row is never treated as a shop link.
	 */
	public AndroidStampData(String strHeader_) {

		strHeader = strHeader_;
		iSectionType = 2;
	}

	public AndroidStampData(long campaignId_) {

		campaignId = campaignId_;
		iSectionType = 1;
	}

	/**
	 * @return the campaignId
	 */
	public long getCampaignId() {
		return campaignId;
	}

	/**
	 * @param campaignId_ the campaignId to set
	 */
	public void setCampaignId(long campaignId_) {
		campaignId = campaignId_;
	}

	/**
	 * @return the iSectionType
	 */
	public int getSectionType() {
		return iSectionType;
	}

	/**
	 * @return the stampData
	 */
	public StampData getStampData() {
		return stampData;
	}

	/**
	 * @return the strHeader
	 */
	public String getStrHeader() {
		return strHeader;
	}

	/**
	 * @return the tabResourceId
	 */
	public int getTabResourceId() {
		return tabResourceId;
	}

	public boolean isToShopData() {

		return toShopDataFlag;
	}
}
