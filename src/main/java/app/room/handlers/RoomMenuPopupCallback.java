/*
 * Holds the RoomActivity so the room popup menu has a RoomMenuListener; it declares no methods of
 * its own.
 */
package app.room.handlers;

import app.room.menu.RoomPopupMenu;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class RoomMenuPopupCallback implements RoomPopupMenu.RoomMenuListener {
	
	public final RoomActivity activity;
	
	public RoomMenuPopupCallback(final RoomActivity activity) {
		this.activity = activity;
	}
}
