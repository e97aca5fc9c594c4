/*
 * Load callback for the call-end sound: once SoundPool has loaded the activity's endSound it is
 * marked loaded, and it plays at once if the call has already reached HUNG_UP.
 */
package call.control;

import android.media.SoundPool;


import com.veldevo.welvorix.android.task.call.CallActivity;
import com.veldevo.welvorix.core.logic.CallLogic;
import app.util.AppUtils;

public class CallRingLoadListener implements SoundPool.OnLoadCompleteListener {
    public final CallActivity activity;
    public final SoundPool soundPool;

    public CallRingLoadListener(CallActivity activity, SoundPool soundPool) {
        this.activity = activity;
        this.soundPool = soundPool;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (status != 0) {
            return;
        }
        final CallLogic logic = CallManager.getInstance().getCallLogic();
        final CallActivity.Sound sound = activity.endSound;
        if (sound != null && sampleId == sound.soundId) {
            sound.loaded = true;
            if (logic != null && (logic.callState == CallLogic.CALL_STATE.HUNG_UP)) {
                // Plays through the pool given to the constructor, not the one passed to this
                // callback; loads of other samples are ignored here.
                AppUtils.playSound(this.soundPool, sampleId);
                activity.endSound.playing = true;
            }
        }
    }
}
