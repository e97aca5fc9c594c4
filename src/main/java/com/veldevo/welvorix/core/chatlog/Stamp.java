/*
 * An immutable pair of id and index that implements Serializable. equals and hashCode are not
 * overridden, so two Stamps with equal fields are still unequal objects, and toString gives for
 * example Stamp[id:5, index:2].
 */
package com.veldevo.welvorix.core.chatlog;

import java.io.Serializable;

/**
 * One image of a stamp set: the stamp id and the image's 1-based index within the set.
 */
public class Stamp implements Serializable {

	public final long id;
	public final int index;

	public Stamp(long id, int index) {
		this.id = id;
		this.index = index;
	}

	public long getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		return "Stamp[id:" + id + ", index:" + index + "]";
	}
}
