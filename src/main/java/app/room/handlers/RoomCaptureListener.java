/*
 * On click, asks RoomActivity to save the cast screen and then logs a ROOM_CAPTURE analytics
 * event.
 */
package app.room.handlers;

import android.view.View;

import app.analytics.EventLogger;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class RoomCaptureListener implements View.OnClickListener {
	
	public final RoomActivity activity;
	
	public RoomCaptureListener(final RoomActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View view) {
        RoomActivity.saveCastScreen(activity);
        // The event is logged once the save call has returned.
        EventLogger.logEvent(FACustomEvent.ROOM_CAPTURE);
	}
}
