/*
 * Mute button handler that flips the initialized flag of the current CallLogic and asks the call
 * screen to redraw its mute button.
 */
package call.control;

import android.view.View;

import com.veldevo.welvorix.android.task.call.CallActivity;
import com.veldevo.welvorix.core.logic.CallLogic;

import core.callback.CallLogicListener;

public class CallMuteClickListener implements View.OnClickListener {
    public CallMuteClickListener(CallActivity activity) {
    }

    @Override
    public void onClick(View v) {
        final CallLogic logic = CallManager.getInstance().getCallLogic();
        if (logic == null) {
            return;
        }
        // Nothing changes unless a call logic and its callWindow both exist; the window is cast to
        // CallManager to reach its viewCallbacks.
        final CallLogicListener window = logic.callWindow;
        if (window == null) {
            return;
        }
        logic.initialized = !logic.initialized;
        CallViewCallbacks callbacks = ((CallManager) window).viewCallbacks;
        if (callbacks != null) {
            callbacks.updateMuteButton();
        }
    }

}
