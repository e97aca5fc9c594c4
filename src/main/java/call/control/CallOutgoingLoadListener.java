/*
 * Load callback for the outgoing call sounds: when SoundPool reports a sample ready, it marks the
 * matching setup or call sound as loaded.
 */
package call.control;

import android.media.SoundPool;


import com.veldevo.welvorix.android.task.call.CallActivity;
import com.veldevo.welvorix.core.logic.CallLogic;
import app.util.AppUtils;

public class CallOutgoingLoadListener implements SoundPool.OnLoadCompleteListener {
    public final CallActivity activity;

    public CallOutgoingLoadListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // SoundPool passes 0 for a successful load; any other status leaves the sound marked
        // unloaded.
        if (status != 0) {
            return;
        }
        final CallLogic logic = CallManager.getInstance().getCallLogic();
        final CallActivity.Sound setupSound = activity.setupSound;
        final CallActivity.Sound callSound = activity.callSound;
        if (setupSound != null && sampleId == setupSound.soundId) {
            setupSound.loaded = true;
            // The setup tone starts only if the call is still OUTGOING when loading ends, and its
            // stream ID is kept on the activity.
            if (logic != null && (logic.callState == CallLogic.CALL_STATE.OUTGOING)) {
                activity.streamId = AppUtils.startSound(activity.soundPool, sampleId);
                activity.setupSound.playing = true;
            }
        }else if( callSound != null && sampleId == callSound.soundId ){
            // The call sound is only marked loaded here, not played.
            callSound.loaded = true;
        }
    }
}
