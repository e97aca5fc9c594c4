package app.room.handlers;

import android.view.View;

import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

import app.analytics.EventLogger;

/**
 * マイクON/OFF ボタンのクリックリスナー。
 */
public class MicToggleListener implements View.OnClickListener {

    public final RoomActivity activity;

    public MicToggleListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.roomLogic.heroCasting) {
            activity.releaseAudioStream();
            boolean voice = activity.roomLogic.voiceCasting;
            activity.roomLogic.setPopCastState(
                    activity.roomLogic.videoCasting, !voice, false);

            // マイクトグルのイベント記録
            EventLogger.logEventWithValue(
                    FACustomEvent.ROOM_MIC, voice ? 0L : 1L);
        }
    }
}
