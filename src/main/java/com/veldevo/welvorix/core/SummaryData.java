/*
 * Holds one summary record for a post in a room: url, title and description keyed by its own id,
 * room id and post id, with creation and update times set through setters. Unlike the other data
 * classes it has no JSON parsing and no checks.
 */
package com.veldevo.welvorix.core;

import java.io.Serializable;

public class SummaryData implements Serializable {
	/**
	 * 24 hours in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic
	 * before widening to long.
	 */
	public static final long REFRESH_TIME_MS = 1000 * 60 * 60 * 24;

	public long id = -1;

	public long roomId = -1;

	public int postId = -1;

	public String url = "";

	public String title = "";

	public String description = "";

	/**
	 * createdAt and updatedAt stay 0 until their setters are called; the constructor does not set
	 * them.
	 */
	public long createdAt;

	public long updatedAt;

	/**
	 * Stores every argument as given, so a null url, title or description replaces the
	 * empty-string default.
	 */
	public SummaryData(long id, long roomId, int postId, String url, String title, String description) {
		this.id = id;
		this.roomId = roomId;
		this.postId = postId;
		this.url = url;
		this.title = title;
		this.description = description;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public String getDescription() {
		return description;
	}

	public long getId() {
		return id;
	}

	public int getPostId() {
		return postId;
	}

	public long getRoomId() {
		return roomId;
	}

	public String getTitle() {
		return title;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public String getUrl() {
		return url;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setPostId(int postId) {
		this.postId = postId;
	}

	public void setRoomId(long roomId) {
		this.roomId = roomId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdatedAt(long m) {
		this.updatedAt = m;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
