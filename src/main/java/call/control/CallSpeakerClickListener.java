/*
 * Speaker button handler that flips the hasVideo flag of the current CallLogic and asks the call
 * screen to redraw its speaker button.
 */
package call.control;

import android.view.View;

import com.veldevo.welvorix.android.task.call.CallActivity;
import com.veldevo.welvorix.core.logic.CallLogic;

import core.callback.CallLogicListener;

public class CallSpeakerClickListener implements View.OnClickListener {
    public CallSpeakerClickListener(CallActivity activity) {
    }

    @Override
    public void onClick(View v) {
        final CallLogic logic = CallManager.getInstance().getCallLogic();
        if (logic == null) {
            return;
        }
        final CallLogicListener window = logic.callWindow;
        if (window == null) {
            return;
        }
        logic.hasVideo = !logic.hasVideo;
        // Reached only when a call logic and its callWindow exist; the window must be a
        // CallManager for this cast to succeed.
        CallViewCallbacks callbacks = ((CallManager) window).viewCallbacks;
        if (callbacks != null) {
            callbacks.updateSpeakerButton();
        }
    }

}
