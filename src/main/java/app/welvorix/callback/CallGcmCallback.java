/*
 * Handles the sendCallGcm reply for both ends of a call. For the caller, the reply must hold a
 * "data" object with "call_id". On the first id a one-shot 30-second timer is started that
 * switches the call view to its incoming state, and the id that wins the priority check is kept in
 * CallLogic. If post fields are present, a chat log entry also goes to the call window. For the
 * receiver, the start time is recorded, a one-second repeating timer refreshes the call timer
 * display, and CallLogic moves to IN_CALL. Missing fields or an unhandled error flag throw an
 * Exception out of onSuccess.
 */
package app.welvorix.callback;

import core.callback.CallLogicListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import call.control.CallViewCallbacks;
import call.control.CallManager;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Callback for the sendCallGcm API response.
 */
public class CallGcmCallback implements ResultCallback {

    public final CallLogic callLogic;
    /**
     * True when this side placed the call; selects which branch of onSuccess runs.
     */
    public final boolean outgoing;
    /**
     * Used only as the room id of the chat log entry created for outgoing calls.
     */
    public final long roomId;

    public CallGcmCallback(CallLogic callLogic, boolean outgoingFlag, long roomIdValue) {
        this.callLogic = callLogic;
        this.outgoing = outgoingFlag;
        this.roomId = roomIdValue;
    }

    @Override
    public void onSuccess(String resultData) throws Exception {
        if (Log.isEnabled()) {
            Log.debug("CallLogic", "[Call] sendCallGcm: onCompleted");
        }

        String responseStr = URLDecoder.decode(resultData, "UTF-8");

        JSONObject jsonReturn = new JSONObject(responseStr);
        JSONObject jsonRet = jsonReturn.getJSONObject("ret");
        ResultData result = ResultData.fromJSON(jsonRet);
        int errorFlag = result.getFlag();

        if (errorFlag == 0) {
            if (outgoing) {
                if (jsonReturn.has("data")) {
                    JSONObject jsonData = jsonReturn.getJSONObject("data");
                    if (jsonData.has("call_id")) {
                        // The timer is only created while no call id is stored, so a later reply
                        // for the same call adds no second timer.
                        if (callLogic.callId == null) {
                            callLogic.timeoutTimer = new Timer();
                            // Runs on the Timer's own thread after 30 seconds. Exceptions are
                            // caught because an uncaught one would end that Timer thread.
                            callLogic.timeoutTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    //30秒経っても出なかった場合
                                    try {
                                        // The call window may already be gone when the delay ends;
                                        // then nothing is shown.
                                        if (callLogic.callWindow == null) {
                                            return;
                                        }
                                        CallViewCallbacks callView = ((CallManager) callLogic.callWindow).viewCallbacks;
                                        if (callView != null) {
                                            callView.showIncomingState();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 30 * 1000);
                        }

                        String callId = jsonData.getString("call_id");

                        //callIdの値を確認して返ってきた時の優先順位を合わせる
                        if (callLogic.callId == null || !callLogic.isCallIdOlder(callId)) {
                            callLogic.callId = callId;
                        }

                        // A mismatch here means the stored id was kept; this is only logged.
                        if (!callId.equals(callLogic.callId)) {
                            if (Log.isEnabled()) {
                                Log.info("CallLogic", "opponents callId is high priority than mine.");
                            }
                        }

                        // All three post fields must be present, or no chat log is sent; the reply
                        // still counts as success.
                        if (jsonData.has("post_id") && jsonData.has("post_at") && jsonData.has("post_user_name")) {
                            int postId = jsonData.getInt("post_id");
                            long postAt = jsonData.getLong("post_at");
                            String postUserName = jsonData.getString("post_user_name");

                            if (callLogic.callWindow != null) {
                                ChatLogData chatLogData = ChatLogData.create(roomId, postId, 33, callLogic.initiatorId, postUserName, postAt, "");
                                ((CallManager) callLogic.callWindow).notifyChatLog(chatLogData);
                            }
                        }
                    } else {
                        // Thrown from onSuccess, not routed to onFailure; the same holds for the
                        // missing "data" case below.
                        throw new Exception("sendCall failure. call_id not found.");
                    }
                } else {
                    throw new Exception("sendCall failure. data not found.");
                }
            } else {
                // Recorded before the timer starts, so the first tick, which fires at once,
                // already has a start time.
                callLogic.callStartTime = System.currentTimeMillis();

                callLogic.callTimer = new Timer();
                // With delay 0 and period 1000 ms the task fires immediately and then about every
                // second. Fixed-rate scheduling makes up missed ticks after a delay.
                callLogic.callTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            CallLogicListener callWindow = callLogic.callWindow;
                            if (callWindow != null) {
                                CallViewCallbacks callView = ((CallManager) callWindow).viewCallbacks;
                                if (callView != null) {
                                    callView.updateCallTimer();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, 1000);

                // The state change comes after the timer starts, so the display refresh is already
                // running when IN_CALL is set.
                callLogic.setCallState(CallLogic.CALL_STATE.IN_CALL);
                callLogic.roomLogic.setPopCastState(false, true, false);
            }
        } else {
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), jsonReturn)) {
                // An error flag that the version check does not handle becomes an exception.
                throw new Exception("sendCall failure.");
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        // Only prints the error; CallLogic state, timers and call id stay as they were.
        e.printStackTrace();
    }
}
