/*
 * Operations the call screen exposes so call control code can switch its UI states, refresh the
 * buttons and timer, close it, and look up a chat log by its network ID.
 */
package call.control;

import com.veldevo.welvorix.core.data.ChatLogData;

public interface CallViewCallbacks {

    void showIncomingState();
    void showVolumeControl();
    void showStatusMessage(String message);
    void showConnecting();

    void showRingingState();

    void showCallControls();
    void showEndButtons();

    void updateMuteButton();
    void updateSpeakerButton();

    void showHoldState();

    void updateCallTimer();
    void onFinish();

    ChatLogData findChatLog(String chLogNetId);
}
