/*
 * Holds one tag attached to a talk room, built either from a server JSON object through fromJSON
 * or through the checking constructor. Identity depends only on the numeric id: equals and
 * hashCode both ignore language, content, level, version and the enabled flag, so two tags with
 * the same id count as one in sets and maps.
 */
package com.veldevo.welvorix.core;

import app.util.AppUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * トークルームのタグ情報
 */
public class RoomTagData implements Serializable {

	public long id = -1;

	public String lang = "";

	public String content = "";

	public int categoryLevel = 0;

	public int version = 0;

	public boolean enable = true;

	public static RoomTagData fromJSON(JSONObject obj) {
		RoomTagData ret = new RoomTagData();

		// Each opt call falls back to the field's current default, so a missing key leaves the
		// value the no-argument constructor set.
		ret.id = obj.optLong("id", ret.id);
		ret.lang = obj.optString("lang", ret.lang);
		ret.content = obj.optString("content", ret.content);
		ret.categoryLevel = obj.optInt("categoryLevel", ret.categoryLevel);
		// The JSON key here is tagVersion, not version.
		ret.version = obj.optInt("tagVersion", ret.version);
		ret.enable = obj.optBoolean("enable", ret.enable);

		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so a subclass instance never equals a RoomTagData even with the
		// same id.
		if (RoomTagData.class != obj.getClass()) {
			return false;
		}
		RoomTagData other = (RoomTagData) obj;
		if (this.getId() != other.getId()) {
			return false;
		}
		return true;
	}

	public int getCategoryLevel() {
		return categoryLevel;
	}

	public String getContent() {
		return content;
	}

	public long getId() {
		return id;
	}

	public String getLang() {
		return lang;
	}

	public int getVersion() {
		return version;
	}

	@Override
	public int hashCode() {
		// Builds the hash from the id's decimal text alone, so equal ids give equal hashes, as
		// equals requires.
		final StringBuilder builder = AppUtils.newBuilderWith("");
		builder.append(id);
		return builder.toString().hashCode() - 1000;
	}

	public boolean isEnable() {
		return enable;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(id).append("_");
		sb.append(lang).append("_");
		sb.append(content);
		return sb.toString();
	}

	public RoomTagData() {
	}

	/**
	 * Null strings and negative level or version are ignored, keeping the defaults; the id is
	 * stored as given.
	 */
	public RoomTagData(long id, String lang, String content, int categoryLevel,
			int version, boolean enable) {
		this.id = id;
		if (lang != null) {
			this.lang = lang;
		}
		if (content != null) {
			this.content = content;
		}
		if (categoryLevel >= 0) {
			this.categoryLevel = categoryLevel;
		}
		if (version >= 0) {
			this.version = version;
		}
		this.enable = enable;
	}
}
