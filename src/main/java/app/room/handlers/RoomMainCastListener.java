/*
 * Toggles the main cast from its button. After the guide and registration checks and releasing the
 * audio stream, it starts a hero cast when none is active, and otherwise stops any running hero,
 * video or voice cast.
 */
package app.room.handlers;

import android.view.View;

import app.analytics.EventLogger;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class RoomMainCastListener implements View.OnClickListener {
	
	public final RoomActivity activity;

	public RoomMainCastListener(final RoomActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(final View view) {
        activity.roomLogic.checkGuideState();
        // When registration is needed the click ends here, before audio is released or any cast
        // state changes.
        if (activity.roomLogic.handleNeedsRegistration()) return;
        
        activity.releaseAudioStream();
        
		if (!activity.roomLogic.isHeroActive()) {
			activity.roomLogic.startHeroCast(false);
            // Only starting a cast is logged as ROOM_MAINCAST; stopping a cast logs nothing.
            EventLogger.logEvent(FACustomEvent.ROOM_MAINCAST);
		} else {
			RoomLogic logic = activity.roomLogic;
			boolean videoEnabled = logic.videoCasting;
			boolean voiceEnabled = logic.voiceCasting;
			// any cast still running is stopped
			if (logic.heroCasting || videoEnabled || voiceEnabled) {
				activity.roomLogic.setPopCastState(false, false, false);
			}
		}
	}
}
