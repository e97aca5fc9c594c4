/*
 * Holds one stamp as received from the server, filled by fromJSON or by the checking constructor,
 * plus local state that JSON never sets: image bytes, image version updates and last-used time.
 * Two stamps are equal when both id and name match, and hashCode mixes the same two fields. The
 * taste field is stored as asterisk-separated text and read back either as one space-joined string
 * or as a list of pieces.
 */
package com.veldevo.welvorix.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampData implements Serializable {
	public long id = -1;

	public String name = "";

	public int size = 0;

	public int priceJa = 0;

	public String gist = "";

	public String author = "";

	public String taste = "";

	public long created_at = 0;

	public long receiverId = 0;

	public long presenterId = 0;

	public long presentAt = 0;

	/**
	 * Never read from JSON; filled only by setImgData.
	 */
	public byte[] imgData = null;

	public String RegionLang = null;

	public boolean Released = true;

	public int imgVersion = 0;

	/**
	 * -1 means not yet used; only setLastUsedAt changes it.
	 */
	public long lastUsedAt = -1;

	public static StampData fromJSON(JSONObject obj) {
		StampData ret = new StampData();

		ret.id = obj.optLong("id", ret.id);
		ret.name = obj.optString("name", ret.name);
		ret.size = obj.optInt("size", ret.size);
		ret.priceJa = obj.optInt("priceJa", ret.priceJa);
		ret.gist = obj.optString("gist", ret.gist);
		ret.author = obj.optString("author", ret.author);
		ret.taste = obj.optString("taste", ret.taste);
		ret.created_at = obj.optLong("created_at", ret.created_at);
		ret.receiverId = obj.optLong("receiverId", ret.receiverId);
		ret.presenterId = obj.optLong("presenterId", ret.presenterId);
		ret.presentAt = obj.optLong("presentAt", ret.presentAt);
		// The fallback is null, so a missing key leaves RegionLang null; getRegionLang turns that
		// into an empty string.
		ret.RegionLang = obj.optString("RegionLang", ret.RegionLang);
		ret.Released = obj.optBoolean("Released", ret.Released);
		ret.imgVersion = obj.optInt("imgVersion", ret.imgVersion);

		return ret;
	}

	/**
	 * The result has the same length and order as the array; an empty array gives an empty result,
	 * and an element that is not an object makes getJSONObject throw JSONException.
	 */
	public static StampData[] fromJSONArray(JSONArray array) throws JSONException {

		int size = array.length();

		final StampData[] list = new StampData[size];

		for (int i = 0; i < size; i++) {
			list[i] = fromJSON(array.getJSONObject(i));
		}

		return list;
	}

	@Override
	public boolean equals(final Object other) {
		if (other == null) {
			return false;
		}

		// instanceof accepts subclasses as well.
		if (!(other instanceof StampData)) {
			return false;
		}

		final StampData target = (StampData) other;
		// Equal only when both id and name match; hashCode uses the same two fields.
		if ((this.id != target.getId()) || !(this.name.equals(target.getName()))) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR of its halves, then mixes in the name; for id 1
		// and name "" the result is 31 * 1 + 0 = 31.
		int result = (int) (id ^ (id >>> 32));
		return 31 * result + (name == null ? 0 : name.hashCode());
	}

	public String getAuthor() {
		return author;
	}

	public long getCreatedAt() {
		return created_at;
	}

	public String getGist() {
		return gist;
	}

	public long getId() {
		return id;
	}

	public int getImgVersion() {
		return imgVersion;
	}

	public long getLastUsedAt() {
		return lastUsedAt;
	}

	public String getName() {
		return name;
	}

	public long getPresentAt() {
		return presentAt;
	}

	public long getPresenterId() {
		return presenterId;
	}

	public int getPriceJa() {
		return priceJa;
	}

	public long getReceiverId() {
		return receiverId;
	}

	public String getRegionLang() {
		String regionLang = this.RegionLang;
		return regionLang == null ? "" : regionLang;
	}

	public int getSize() {
		return size;
	}

	public String getTaste() {
		// Writes "" back into the field when it was null, then turns each asterisk into a space,
		// so "sweet*sour" becomes "sweet sour".
		if (taste == null) {
			taste = "";
		}
		return taste.replaceAll("\\*", " ");
	}

	public List<String> getTasteList() {
		if (taste == null) {
			return new ArrayList<>();
		} else {
			// Splits on asterisks and drops empty pieces and pieces that are only a line break, so
			// "a**b*\n" gives ["a", "b"].
			final String[] array = taste.split("\\*");
			final ArrayList<String> list = new ArrayList<>();
			for (final String s : array) {
				if (s.isEmpty() || s.equals("\r\n") || s.equals("\n")) {
					continue;
				}
				list.add(s);
			}
			return list;
		}
	}

	public boolean isReleased() {
		return Released;
	}

	public void setImgData(byte[] imgData) {
		// A null argument leaves any earlier image in place.
		if (imgData == null) {
			return;
		}
		// Stores a copy, so later changes to the caller's array do not reach this object.
		this.imgData = Arrays.copyOf(imgData, imgData.length);
	}

	public void setImgVersion(int imgVersion) {
		this.imgVersion = imgVersion;
	}

	public void setLastUsedAt(long lastUsedAt) {
		this.lastUsedAt = lastUsedAt;
	}

	public void setRegionLangAndReleased(String regionLang, boolean released) {
		this.RegionLang = regionLang;
		this.Released = released;
	}

	@Override
	public String toString() {
		// With the default lastUsedAt of -1 the date shown is one millisecond before the epoch.
		Object[] params = { id, new Date(lastUsedAt), name };
		return String.format(Locale.getDefault(), "id:%d lastUsedAt:%s name:%s ", params);
	}

	public StampData() {
	}

	/**
	 * Null strings and negative size or price are ignored, keeping the defaults.
	 */
	public StampData(long id, String name, int size, int priceJa, String gist, String author) {
		this.id = id;
		if (name != null) {
			this.name = name;
		}
		if (size >= 0) {
			this.size = size;
		}
		if (priceJa >= 0) {
			this.priceJa = priceJa;
		}
		if (gist != null) {
			this.gist = gist;
		}
		if (author != null) {
			this.author = author;
		}
	}
}
