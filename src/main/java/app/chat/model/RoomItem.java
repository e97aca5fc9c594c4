/*
 * An immutable, Serializable list row that pairs a room with its Section. Room rows are built
 * through create, and header rows through the constructor.
 */
package app.chat.model;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.RoomData.Section;

import java.io.Serializable;

/**
 * One row of a room list: a room and the list section it belongs to. Header rows carry a null
 * roomData.
 */
public class RoomItem implements Serializable {

	public final RoomData roomData;
	public final boolean header;
	public final Section section;

	public RoomItem(final RoomData roomData, final Section section, final boolean header) {
		this.roomData = roomData;
		this.section = section;
		this.header = header;
	}

	public static RoomItem create(final RoomData roomData, final Section section) {
		// Always makes a non-header row.
		return new RoomItem(roomData, section, false);
	}

	public boolean isSection(final Section section) {
		// Compares with ==, that is, by reference.
		return this.section == section;
	}
}
