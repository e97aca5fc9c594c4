/*
 * Opens the room window's curtain chooser only while no hero cast is active, and logs a
 * ROOM_CURTAIN event on every click.
 */
package app.room.handlers;

import android.view.View;

import app.analytics.EventLogger;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class RoomCurtainListener implements View.OnClickListener {
	
	public final RoomActivity activity;
	
	public RoomCurtainListener(final RoomActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(final View view) {
		if (!activity.roomLogic.isHeroActive()) {
			RoomLogic logic = activity.roomLogic;
            // When roomWindow is null, nothing is saved or opened, but the event below is still
            // logged.
            if (logic.roomWindow != null) {
            	// The restart state is saved before the curtain chooser opens.
            	logic.saveRestartState();
                logic.roomWindow.launchCurtainChooser();
            }
		}
        EventLogger.logEvent(FACustomEvent.ROOM_CURTAIN);
	}
}
