/*
 * Runs one call between the signed-in user and a single peer on top of its own RoomLogic, and acts
 * as that room's listener. startSession builds the room logic, picks OUTGOING or INCOMING by
 * comparing the user with the initiator, and starts a one-second polling timer. startCall posts a
 * CALL or ANSWER notice, and the first packet from the peer goes through connectCall to switch to
 * IN_CALL and start the call clock. The call ends through finishCall (which also posts FINISH),
 * onCallRejected, onOpponentFinish or a polling timeout; each of these calls releaseCall, which
 * stops the timers, leaves the room and uploads a summary. Timers, network callbacks and UI
 * threads all touch the start, finish and connect flags, which are guarded by the object's
 * monitor, and the state, which is guarded by stateLock; chat log events go to the call window and
 * most other room callbacks do nothing.
 */
package com.veldevo.welvorix.core.logic;

import core.callback.CallLogicListener;
import app.callback.RoomListener;
import app.db.SqliteWrapper;
import app.welvorix.callback.CallGcmCallback;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.RefCountedHolder;
import app.media.capture.CameraAudioCapture;
import app.media.capture.PeerManager;
import app.media.capture.PeerSession;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;
import app.stream.split.RequestImageInfo;
import call.control.CallManager;
import call.control.CallViewCallbacks;
import call.control.LocalIpReporter;
import task.runner.model.PacketHeader;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.chatlog.Stamp;
import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.completion.ImageCompletionData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CallLogic implements RoomListener, RefCountedHolder
{
    private static final String TAG = "CallLogic";

    /**
     * States move from NONE to OUTGOING or INCOMING in startSession, to IN_CALL in connectCall,
     * and to HUNG_UP on any end path; checkTimeout uses the state to choose both the timeout
     * length and the reason.
     */
    public enum CALL_STATE
    {
        NONE,
        /** 着信 */
        INCOMING,
        /** 発信 */
        OUTGOING,
        /** 通話中 */
        IN_CALL,
        /** 切電 */
        HUNG_UP
    }

    /**
     * The index is the value sent as "type" in call notices: FINISH goes out from finishCall, and
     * CALL or ANSWER from sendCallGcm.
     */
    public enum NOTIFY_TYPE
    {
        UNKNOWN(0),
        CALL(1),
        ANSWER(2),
        REJECT(3),
        FINISH(4),
        ;

        public int index;

        NOTIFY_TYPE(int index)
        {
            this.index = index;
        }

        /**
         * Scans the constants in order by index. An index with no match, such as 7, gives UNKNOWN
         * instead of an exception, and 4 gives FINISH.
         */
        public static NOTIFY_TYPE getType(int index)
        {
            for(NOTIFY_TYPE type : values())
            {
                if(type.index == index)
                {
                    return type;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * 通話終了の理由
     */
    public enum FINISH_CALL_REASON
    {
        /**
         * Indexes run contiguously from 0 to 13, and getReason matches on them; releaseCall
         * reports reason.name(), not the index.
         */
        UNKNOWN(0),
        /** ユーザー操作 */
        UI_OPERATION(1),
        /** UI破棄 */
        UI_DESTROY(2),
        /** Rejectを受信 */
        RECEIVE_REJECT(3),
        /** Finishを受信 */
        RECEIVE_FINISH(4),
        /** タイムアウト(通話中) */
        TIMEOUT_IN_CALL(5),
        /** タイムアウト(発信中) */
        TIMEOUT_OUTGOING(6),
        /** タイムアウト(着信中) */
        TIMEOUT_INCOMING(7),
        /** タイムアウト(その他) */
        TIMEOUT_OTHER(8),

        BY_CALL_KIT(9),
        /** CallLogicがNULL */
        LOGIC_IS_NULL(10),
        /** 通話相手不明 */
        OPPONENT_ID_ERROR(11),
        /** 既に切電済み */
        ALREADY_HUNG_UP(12),

        /** 着信通知をタッチ */
        TOUCH_NOTIFICATION(13),
        ;

        public int index;

        FINISH_CALL_REASON(int index)
        {
            this.index = index;
        }

        /**
         * Works the same way as getType: getReason(5) gives TIMEOUT_IN_CALL, and any index outside
         * 0 to 13 falls back to UNKNOWN.
         */
        public static FINISH_CALL_REASON getReason(int index)
        {
            for(FINISH_CALL_REASON reason : values())
            {
                if(reason.index == index)
                {
                    return reason;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * 通話中画面のコールバック
     */
    public CallLogicListener callWindow = null;

    /**
     * Created for each session in startSession and set to null by releaseCall, which uses the null
     * as its already-released marker.
     */
    public RoomLogic roomLogic = null;

    /**
     * 通話ID
     */
    public String callId = null;

    /**
     * 発信ユーザーのid
     */
    public long initiatorId = -1L;

    /**
     * 通話相手のid
     */
    public long opponentId = -1L;

    public boolean initialized = false;

    public boolean hasVideo = false;

    /** 通話開始時刻 */
    public long callStartTime = -1L;

    /** 通話タイマー */
    public Timer callTimer = null;

    /**
     * Nothing in this class starts it; connectCall cancels it once connected, and releaseCall
     * cancels and clears it.
     */
    public Timer timeoutTimer = null;

    /** 着信時の応答待ちタイマー */
    public Timer outgoingTimer = null;

    /** 通話終了時にログ保存 */
    public boolean saveLogOnFinish = true;

    /** 通信途絶タイマー */
    public Timer pollingTimer = null;

    /** 最後にコールパケット受信した時間 */
    public long lastPacketTime = -1L;

    /**
     * callState
     */
    public CALL_STATE callState = CALL_STATE.NONE;
    /**
     * Guards callState only. The object's own monitor guards callStarted, callFinished and
     * callConnected, and this class takes the two locks one after the other, never one inside the
     * other.
     */
    public final Object stateLock = new Object();

    /**
     * 通話開始済み
     */
    public boolean callStarted = false;

    /**
     * 通話終了済み
     */
    public boolean callFinished = false;

    /**
     * Set once by connectCall under the object's monitor and cleared only by startSession, so the
     * call clock and the IN_CALL switch happen once per session.
     */
    public boolean callConnected = false;

    /**
     * Leaves callId null, so isCurrentCallId rejects every id and onOpponentFinish ignores every
     * finish until an id is assigned.
     */
    public CallLogic()
    {

    }

    /**
     * isCurrentCallId compares this id whole, while isCallIdOlder compares only the numeric part
     * before its first underscore.
     */
    public CallLogic(String callId)
    {
        this.callId = callId;
    }

    /**
     * Prepares a new session. It resets the start, finish and connect flags, and creates a
     * RoomLogic that is detached from the main welvorix and reports back to this object. The
     * initial state is OUTGOING for the initiator and INCOMING for the other side.
     */
    public void startSession(RoomData roomData, long initiatorId, long opponentId)
    {
        // isInCall and the end paths read these two flags under the same monitor, so resetting
        // them here reopens startCall and the finish paths for the new session.
        synchronized(this)
        {
            callStarted = false;
            callFinished = false;
        }
        // Cleared so that the next connectCall starts the call clock and switches to IN_CALL
        // again.
        callConnected = false;

        roomLogic = new RoomLogic(true);
        roomLogic.setRoomData(roomData);
        // Detaching keeps the call's room logic separate from the shared welvorix state.
        roomLogic.detachFromWelvorix();
        roomLogic.setRoomWindow(this);

        this.initiatorId = initiatorId;
        this.opponentId = opponentId;

        synchronized(stateLock)
        {
            // isCaller compares the signed-in user's id with initiatorId, so the same session
            // starts INCOMING on the peer's device.
            setCallState(isCaller() ? CALL_STATE.OUTGOING : CALL_STATE.INCOMING);
        }

        // 途中で通信途絶したら終了させるタイマー
        pollingTimer = new Timer();
        // Runs on its own timer thread, from delay 0 and then every 1000 ms. checkTimeout does
        // nothing until a first peer packet sets lastPacketTime, so silence before any packet
        // never ends the call.
        pollingTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    checkTimeout(CallLogic.this);
                }
                catch(Exception e)
                {
                    // Catching here keeps the timer alive, because an exception that escapes a
                    // TimerTask stops the whole Timer.
                    e.printStackTrace();
                }
            }
        }, 0, 1000);

        // 着信時の応答待ちタイマー
        if(!isCaller() && outgoingTimer == null)
        {
            // Only the callee gets this one-shot 30000 ms timer, and an existing one is kept
            // rather than replaced. sendCallGcm cancels it when the user answers, and releaseCall
            // cancels it on any end.
            outgoingTimer = new Timer();
            outgoingTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if(callWindow == null)
                        {
                            return;
                        }

                        // Once the answer wait lapses, saveLogOnFinish is false, so releaseCall
                        // will no longer save the call log; the call controls are still shown.
                        saveLogOnFinish = false;
                        // callWindow is cast to CallManager here and on every view path below, so
                        // whatever is assigned to callWindow has to be a CallManager.
                        CallViewCallbacks viewCallbacks = ((CallManager) callWindow).viewCallbacks;
                        if(viewCallbacks != null)
                        {
                            viewCallbacks.showCallControls();
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, 30000); // 30秒
        }
    }

    /**
     * True from the start of the call until it finishes.
     */
    public boolean isInCall()
    {
        // Reads both flags under the monitor they are written under, so the result reflects other
        // threads' latest writes; it is false before startCall and after any end path.
        synchronized(this)
        {
            return callStarted && !callFinished;
        }
    }

    public boolean isCaller()
    {
        // Compares against the shared user data's userId; before startSession sets initiatorId it
        // is -1, so the result is false for any other user id.
        return MainUserData.getInstance().userId == initiatorId;
    }

    /**
     * 通話を開始します。
     */
    public void startCall()
    {
        if(Log.isEnabled()) Log.warn(TAG, "[Call] startCall: begin.");

        synchronized(this)
        {
            if(callStarted)
            {
                if(Log.isEnabled()) Log.warn(TAG, "[Call] startCall: startCall is already true. return.");
                return;
            }

            // The flag is set before the state check below. If that check returns, the flag stays
            // true, and any further startCall in this session also returns early.
            callStarted = true;
        }

        synchronized(stateLock)
        {
            // A call that a packet has already connected, or that has already ended, sends no CALL
            // or ANSWER notice.
            if(callState == CALL_STATE.HUNG_UP || callState == CALL_STATE.IN_CALL)
            {
                if(Log.isEnabled()) Log.warn(TAG, "[Call] startCall: callState is " + callState + ". return.");
                return;
            }
        }

        // roomId stays 0 when no window is attached, and sendCallGcm leaves room_id out when it is
        // 0.
        long roomId = 0;
        if(callWindow != null)
        {
            roomId = SqliteWrapper.getInstance().findPrivateRoomId(BaseApplication.instance.getApplicationContext(), opponentId);
        }

        // 通話開始の合図を送信
        sendCallGcm(roomId);
    }

    /**
     * Reads the digits before the first underscore of each id as a long. With this id "100_a" and
     * a remote "200_b" it returns true; "200_b" against "100_a" gives false, and equal prefixes
     * give false. Any parse failure, including a null id on either side, is logged and treated as
     * false.
     */
    public final boolean isCallIdOlder(String callId)
    {
        try
        {
            long localId = Long.parseLong(this.callId.split("_")[0]);
            long remoteId = Long.parseLong(callId.split("_")[0]);

            return localId < remoteId;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public void connectCall(String callId)
    {
        // A different callId, or null, leaves the call untouched.
        if(!isCurrentCallId(callId))
        {
            return;
        }

        synchronized(this)
        {
            // Only the first connect in a session gets past this check, so later peer packets
            // calling connectCall stop here.
            if(callConnected)
            {
                return;
            }

            callConnected = true;
        }

        // 通話タイマー
        callStartTime = System.currentTimeMillis();
        // Ticks every 1000 ms from delay 0 to refresh the displayed duration, and swallows
        // exceptions so the timer keeps running. releaseCall measures the elapsed time from the
        // callStartTime set just above.
        callTimer = new Timer();
        callTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    if(callWindow != null)
                    {
                        CallViewCallbacks viewCallbacks = ((CallManager) callWindow).viewCallbacks;
                        if(viewCallbacks != null)
                        {
                            viewCallbacks.updateCallTimer();
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }
        }, 0, 1000);

        // Switches to IN_CALL only after the clock starts; this also raises checkTimeout's limit
        // from 5000 ms to 30000 ms.
        setCallState(CALL_STATE.IN_CALL);
        // 音声キャストスタート
        try
        {
            // If releaseCall has already cleared roomLogic, the NullPointerException is caught and
            // logged here and does not leave this method.
            roomLogic.setPopCastState(false, true, false);
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }

        // Cancelled but not cleared; releaseCall clears the field later.
        if(timeoutTimer != null)
        {
            timeoutTimer.cancel();
        }
    }

    /**
     * 通話を終了します。
     * @param reason 通話終了の理由
     */
    public void finishCall(FINISH_CALL_REASON reason)
    {
        // The monitor check lets finishCall run once per session. It also stops finishCall after
        // onCallRejected or onOpponentFinish have set callFinished.
        synchronized(this)
        {
            // 既に通話終了済み
            if(callFinished)
            {
                return;
            }

            callFinished = true;
        }

        synchronized(stateLock)
        {
            // 既に切電済み
            if(callState == CALL_STATE.HUNG_UP)
            {
                return;
            }

            // setCallState takes stateLock again, which Java monitors allow, so here the state
            // change and the showEndButtons call both happen while the lock is held.
            setCallState(CALL_STATE.HUNG_UP);
        }

        // Stops casting while roomLogic is still set, because releaseCall below clears it.
        roomLogic.setPopCastState(false, false, false);

        // The result callback only logs. The call is released locally before the request finishes,
        // so a failed post does not reopen it.
        PostRequest request = RequestFactory.createPostRequest(new ResultCallback()
        {
            @Override
            public void onSuccess(String result) throws Exception
            {
                if(Log.isEnabled()) Log.log(TAG, "finishCall: onCompleted");
            }

            @Override
            public void onFailure(Exception e)
            {
                e.printStackTrace();
            }
        });

        JSONObject param = new JSONObject();
        try
        {
            // The FINISH notice carries the sender, the peer, the call id when one is set and a
            // fixed res_code of 1, plus the common parameters.
            param.put("from", MainUserData.getInstance().userId);
            param.put("to", opponentId);
            param.put("type", NOTIFY_TYPE.FINISH.index);
            if(callId != null)
            {
                param.put("call_id", callId);
            }
            else
            {
                if(Log.isEnabled()) Log.debug(TAG, "callId is null");
            }
            param.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(param);
        }
        catch(JSONException e)
        {
            throw new RuntimeException(e);
        }

        // Local teardown runs before the notice is posted, so the timers and the room are gone
        // even if the post fails or is slow.
        releaseCall(reason);

        ((AsyncPostRequest) request).execute(ApiEndpoints.CALL_NOTIFY, param.toString());
    }

    /**
     * Null never matches, and while this object's callId is null no id matches either.
     */
    public boolean isCurrentCallId(String callId)
    {
        return callId != null && callId.equals(this.callId);
    }

    /**
     * Reads callState without stateLock. For example, in IN_CALL with the last packet 40000 ms
     * ago, 40000 > 30000 ends the call with TIMEOUT_IN_CALL. In OUTGOING with 6000 ms of silence,
     * 6000 > 5000 gives TIMEOUT_OUTGOING. In NONE the reason stays TIMEOUT_OTHER.
     */
    public static void checkTimeout(CallLogic logic)
    {
        if(logic.callState == CALL_STATE.HUNG_UP || logic.lastPacketTime <= 0)
        {
            return;
        }

        int timeoutTime = 5000;
        if(logic.callState == CALL_STATE.IN_CALL)
        {
            timeoutTime = 30000;
        }

        // 最後にパケット受信してから一定時間経過したら通話終了
        if(System.currentTimeMillis() - logic.lastPacketTime > timeoutTime)
        {
            if(Log.isEnabled()) Log.warn(TAG, "polling timeout");

            FINISH_CALL_REASON reason = FINISH_CALL_REASON.TIMEOUT_OTHER;
            switch(logic.callState)
            {
                case INCOMING:
                {
                    reason = FINISH_CALL_REASON.TIMEOUT_INCOMING;
                    break;
                }
                case OUTGOING:
                {
                    reason = FINISH_CALL_REASON.TIMEOUT_OUTGOING;
                    break;
                }
                case IN_CALL:
                {
                    reason = FINISH_CALL_REASON.TIMEOUT_IN_CALL;
                    break;
                }
            }

            // Because it passes this object's own opponentId and callId, onOpponentFinish's sender
            // check passes and the id comparison finds equal prefixes (or fails to parse), so the
            // call ends as long as callId is set.
            logic.onOpponentFinish(logic.opponentId, logic.callId, reason);
        }
    }

    @Override
    public void onPacketReceived(long id, byte codecSpecific3, int frameProperType, byte[] videoData, PacketHeader header)
    {
        // Own packets return before lastPacketTime is updated, so only the peer's traffic keeps
        // checkTimeout satisfied.
        if(id == MainUserData.getInstance().userId)
        {
            return;
        }

        // Updated even when no window is attached, so timeouts still track a call whose window is
        // gone.
        lastPacketTime = System.currentTimeMillis();

        if(callWindow == null)
        {
            return;
        }

        CallManager callManager = (CallManager) callWindow;
        if(id != MainUserData.getInstance().userId)
        {
            // The peer manager and session are created on the first peer packet and kept on the
            // CallManager, and the session is built with id -1.
            if(callManager.peerSession == null)
            {
                if(callManager.peerManager == null)
                {
                    callManager.peerManager = new PeerManager(null);
                }
                callManager.peerSession = new PeerSession(callManager.peerManager, -1L);
            }
            callManager.peerSession.forwardPacket(codecSpecific3, frameProperType, videoData, header);
        }

        // 自分の状態がIncoming/Outgoingの場合
        CALL_STATE state = callState;
        // callState is read once into a local so both comparisons see the same value. The first
        // peer packet while ringing connects the call through connectCall with this object's own
        // id.
        if(state == CALL_STATE.OUTGOING || state == CALL_STATE.INCOMING)
        {
            connectCall(callId);
        }
    }

    /**
     * Accepts only the current call id. Unlike onOpponentFinish, it checks neither the sender nor
     * the id prefix, and it sets HUNG_UP without looking at the current state.
     */
    public void onCallRejected(String callId, FINISH_CALL_REASON reason)
    {
        if(!isCurrentCallId(callId))
        {
            return;
        }

        synchronized(this)
        {
            if(callFinished)
            {
                return;
            }

            callFinished = true;
        }

        setCallState(CALL_STATE.HUNG_UP);

        // Does nothing if an earlier end path has already released the call.
        releaseCall(reason);

        if(callWindow == null)
        {
            return;
        }

        CallViewCallbacks viewCallbacks = ((CallManager) callWindow).viewCallbacks;
        if(viewCallbacks != null)
        {
            viewCallbacks.showHoldState();
        }
    }

    /**
     * Applies three filters in order: the sender must be opponentId, this call must have an id,
     * and the incoming id's prefix must not be larger than this one's. The callFinished check then
     * stops a second end. With this id "100_a", an incoming "200_b" is ignored and "100_x" ends
     * the call.
     */
    public void onOpponentFinish(long from, String callId, FINISH_CALL_REASON reason)
    {
        if(from != opponentId)
        {
            if(Log.isEnabled()) Log.debug(TAG, "from != opponentId: from:" + from + " opponentId:" + opponentId);
            return;
        }

        if(this.callId == null || isCallIdOlder(callId))
        {
            if(Log.isEnabled()) Log.debug(TAG, "onFinish: callId is older than this.callId. callId:" + callId + " this.callId:" + this.callId);
            return;
        }

        synchronized(this)
        {
            if(callFinished)
            {
                if(Log.isEnabled()) Log.debug(TAG, "call is finished.");
                return;
            }

            callFinished = true;
        }

        setCallState(CALL_STATE.HUNG_UP);

        releaseCall(reason);

        if(callWindow == null)
        {
            return;
        }

        CallViewCallbacks viewCallbacks = ((CallManager) callWindow).viewCallbacks;
        if(viewCallbacks != null)
        {
            viewCallbacks.onFinish();
        }
    }

    /**
     * Every state change, HUNG_UP included, asks the view for showEndButtons. Only the assignment
     * is under stateLock, unless the caller already holds the lock, as finishCall and startSession
     * do.
     */
    public void setCallState(CALL_STATE state)
    {
        if(Log.isEnabled()) Log.log(TAG, "[Call] setCallState state:" + state);

        synchronized(stateLock)
        {
            callState = state;
        }

        if(callWindow == null)
        {
            return;
        }

        CallViewCallbacks viewCallbacks = ((CallManager) callWindow).viewCallbacks;
        if(viewCallbacks != null)
        {
            viewCallbacks.showEndButtons();
        }
    }

    /**
     * Returns early once roomLogic is null, so a second release from another end path does
     * nothing. The order is: timers, the optional log save (which needs roomLogic), leaving the
     * room, and then the report.
     */
    public final void releaseCall(FINISH_CALL_REASON reason)
    {
        if(roomLogic == null)
        {
            return;
        }

        if(callTimer != null)
        {
            callTimer.cancel();
            callTimer = null;
        }

        if(pollingTimer != null)
        {
            // When this is reached from checkTimeout, it cancels the timer from inside that
            // timer's own task. Timer allows this: the running task finishes and no further runs
            // happen.
            pollingTimer.cancel();
            pollingTimer = null;
        }

        if(timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if(outgoingTimer != null)
        {
            outgoingTimer.cancel();
            outgoingTimer = null;
        }

        // saveLogOnFinish starts true, and only the callee's answer-wait timeout sets it false.
        if(saveLogOnFinish)
        {
            saveCallLog();
        }

        // 退室
        WelvorixLogic.getInstance().leaveRoom(false, roomLogic.getNetworkRoomId(), opponentId);
        roomLogic.exitRoom();
        roomLogic = null;

        try
        {
            long callFinishTime = System.currentTimeMillis();

            // Elapsed time is in whole seconds by integer division: a start of 10000 and a finish
            // of 75500 give 65500 / 1000 = 65. A call that never connected keeps callStartTime at
            // -1 and reports 0. Math.max keeps a backward clock step from producing a negative
            // value.
            long callElapsed = 0;
            if(callStartTime > 0)
            {
                callElapsed = callFinishTime - callStartTime;
                callElapsed /= 1000;
            }

            callElapsed = Math.max(callElapsed, 0);

            // Sent as a CALL-type report. Any exception here, including one from a null reason, is
            // caught so that teardown still completes.
            SystemLogic.uploadExceptionData("userId:"
                    + MainUserData.getInstance().userId
                    + "\nos:"
                    + MainUserData.getInstance().osVersion
                    + "\nmodel:"
                    + MainUserData.getInstance().deviceModel
                    + "\ncallId:"
                    + callId
                    + "\nelapsedTime:"
                    + callElapsed
                    + "\nopponentId:"
                    + opponentId
                    + "\nreason:"
                    + reason.name(), SystemLogic.EXCEPTION_LOG_TYPE.CALL, null, null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs the window, the room logic and the call id. callLog can still be null when the view
     * has no callbacks, and it is passed to sendReadPacket as it is.
     */
    public void saveCallLog()
    {
        if(callWindow == null || roomLogic == null || callId == null)
        {
            return;
        }

        CallViewCallbacks viewCallbacks = ((CallManager) callWindow).viewCallbacks;
        ChatLogData callLog = viewCallbacks == null ? null : viewCallbacks.findChatLog(callId);

        // 通話情報を保存
        if(viewCallbacks != null)
        {
            viewCallbacks.showStatusMessage(callId);
        }
        roomLogic.sendReadPacket(callLog);
    }

    /**
     * スタンプパケットを受信
     */
    @Override
    public void onStampPacketReceived(ChatLogData chatLog)
    {
        // Chat log events are delivered only while a call window is attached. Each one is handed
        // to CallManager.notifyChatLog, and events that arrive before a window exists are dropped,
        // not queued.
        if(Log.isEnabled()) Log.log(TAG, "onStampPacketReceived:" + chatLog);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onStampPacketReceived: callWindow is null.");
            return;
        }

        ((CallManager) callWindow).notifyChatLog(chatLog);
    }

    /**
     * テキストパケットを受信
     */
    @Override
    public void onChatLogReceived(ChatLogData chatLog)
    {
        // Uses the same rule as the stamp handler: without a window the log is lost.
        if(Log.isEnabled()) Log.log(TAG, "onTextPacketReceived:" + chatLog);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onTextPacketReceived: callWindow is null.");
            return;
        }

        ((CallManager) callWindow).notifyChatLog(chatLog);
    }

    @Override
    public void onChatLogLoaded(ChatLogData chatLog)
    {
        if(Log.isEnabled()) Log.log(TAG, "onContactPacketReceived:" + chatLog);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onContactPacketReceived: callWindow is null.");
            return;
        }

        ((CallManager) callWindow).notifyChatLog(chatLog);
    }

    @Override
    public void onChatLogEdited(ChatLogData chatLog)
    {
        if(Log.isEnabled()) Log.log(TAG, "onLocationPacketReceived:" + chatLog);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onLocationPacketReceived: callWindow is null.");
            return;
        }

        ((CallManager) callWindow).notifyChatLog(chatLog);
    }

    @Override
    public void onReadPacketReceived(long roomId, int postId)
    {
        if(Log.isEnabled()) Log.log(TAG, "onReadPacketReceived: roomId:" + roomId + " postId:" + postId);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onReadPacketReceived: callWindow is null.");
            return;
        }

        // Marks the post read in the local database, but only while a window is attached.
        SqliteWrapper.getInstance().markChatLogRead(BaseApplication.instance.getApplicationContext(), roomId, postId);
    }

    @Override
    public void deleteChatLog(ChatLogData chatLog)
    {
        if(Log.isEnabled()) Log.log(TAG, "onPacketDeletePacketReceived:" + chatLog);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onPacketDeletePacketReceived: callWindow is null.");
            return;
        }

        ((CallManager) callWindow).notifyChatLog(chatLog);
    }

    /**
     * This handler and the ones down to onChatLogStashed share the same forward-or-drop pattern,
     * so a change in how the window receives logs must be made in each of them.
     */
    @Override
    public void onChatLogPosted(ChatLogData chatLog)
    {
        if(Log.isEnabled()) Log.log(TAG, "onFilePacketReceived:" + chatLog);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onFilePacketReceived: callWindow is null.");
            return;
        }

        ((CallManager) callWindow).notifyChatLog(chatLog);
    }

    @Override
    public void onChatLogAppended(ChatLogData chatLog)
    {
        if(Log.isEnabled()) Log.log(TAG, "onImagePacketReceived:" + chatLog);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onImagePacketReceived: callWindow is null.");
            return;
        }

        ((CallManager) callWindow).notifyChatLog(chatLog);
    }

    @Override
    public void onChatLogCached(ChatLogData chatLog)
    {
        if(Log.isEnabled()) Log.log(TAG, "onSettingPacketReceived:" + chatLog);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onSettingPacketReceived: callWindow is null.");
            return;
        }

        ((CallManager) callWindow).notifyChatLog(chatLog);
    }

    @Override
    public void onChatLogStored(ChatLogData chatLog)
    {
        if(Log.isEnabled()) Log.log(TAG, "onPacketTransferPacketReceived:" + chatLog);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onPacketTransferPacketReceived: callWindow is null.");
            return;
        }

        ((CallManager) callWindow).notifyChatLog(chatLog);
    }

    @Override
    public void shareChatLog(ChatLogData chatLog)
    {
        if(Log.isEnabled()) Log.log(TAG, "onQuestionnairePacketReceived:" + chatLog);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onQuestionnairePacketReceived: callWindow is null.");
            return;
        }

        ((CallManager) callWindow).notifyChatLog(chatLog);
    }

    @Override
    public void onChatLogStashed(ChatLogData chatLog)
    {
        if(Log.isEnabled()) Log.log(TAG, "onQuestionnaireAnswerPacketReceived:" + chatLog);

        if(callWindow == null)
        {
            if(Log.isEnabled()) Log.debug(TAG, "onQuestionnaireAnswerPacketReceived: callWindow is null.");
            return;
        }

        ((CallManager) callWindow).notifyChatLog(chatLog);
    }

    @Override
    public void onUdpSessionError(boolean isDisconnected)
    {
        if(callWindow != null)
        {
            // Starts a new thread for every error, whatever isDisconnected says, and runs
            // LocalIpReporter against the window.
            new Thread(new LocalIpReporter((CallManager) callWindow)).start();
        }
    }

    @Override
    public void onRefresh()
    {
        if(callWindow == null)
        {
            return;
        }

        CallViewCallbacks viewCallbacks = ((CallManager) callWindow).viewCallbacks;
        if(viewCallbacks != null)
        {
            // A room refresh during a call only brings up the volume control.
            viewCallbacks.showVolumeControl();
        }
    }

    @Override
    public void notifyCastStateChange()
    {
        // Reads voiceCasting on roomLogic, so this expects the room logic to still be set when the
        // cast state changes.
        if(Log.isEnabled()) Log.warn(TAG, "onCastStateChange voice:" + roomLogic.voiceCasting);

        try
        {
            if(roomLogic.voiceCasting)
            {
                if(callWindow != null)
                {
                    // The shared capture is started or stopped only while a window is attached. An
                    // IllegalStateException from it is logged and ignored.
                    CameraAudioCapture.INSTANCE.startRecording(true);
                }
            }
            else
            {
                if(callWindow != null)
                {
                    CameraAudioCapture.INSTANCE.stopRecording();
                }
            }
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 通話開始の合図を送信
     */
    private void sendCallGcm(long roomId)
    {
        if(Log.isEnabled()) Log.warn(TAG, "[Call] sendCallGcm: begin.");

        // The role is read once, so the callback and the notice type below agree even if
        // initiatorId changes meanwhile.
        boolean caller = isCaller();

        // CallGcmCallback receives this object, the role and roomId, and handles the server's
        // reply.
        PostRequest request = RequestFactory.createPostRequest(new CallGcmCallback(this, caller, roomId));

        JSONObject param = new JSONObject();
        try
        {
            param.put("from", MainUserData.getInstance().userId);
            param.put("to", opponentId);
            // The caller sends type CALL, plus room_id when the private room lookup found one; the
            // callee sends type ANSWER with call_id. A caller with roomId 0 sends only from, to,
            // type 1, res_code and the common parameters.
            param.put("type", caller ? NOTIFY_TYPE.CALL.index : NOTIFY_TYPE.ANSWER.index);
            if(!caller)
            {
                if(callId != null)
                {
                    param.put("call_id", callId);
                }
                else
                {
                    if(Log.isEnabled()) Log.debug(TAG, "callId is null");
                }
            }
            else if(roomId != 0)
            {
                param.put("room_id", roomId);
            }
            param.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(param);
        }
        catch(JSONException e) {
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) request).execute(ApiEndpoints.CALL_NOTIFY, param.toString());

        // 着信時はログに追加
        if(!isCaller())
        {
            // After answering, the callee saves the call log at once and cancels the 30000 ms
            // answer-wait timer, so that task can no longer turn off saveLogOnFinish.
            saveCallLog();
            // 応答待ちタイマーを削除
            if(outgoingTimer != null)
            {
                outgoingTimer.cancel();
                outgoingTimer = null;
            }
        }
    }

    @Override
    public HashSet<Integer> getVisiblePostIds(long roomId)
    {
        // Returns a new empty set on each call, so a caller can modify it without affecting later
        // results; the two methods below do the same with a map and a list.
        return new HashSet<>();
    }

    @Override
    public Map<Long, Integer> getReadStatusMap()
    {
        return new HashMap<>();
    }

    @Override
    public ArrayList<ChatLogData> getChatLogsByIds(long senderId, Collection<Integer> postIds)
    {
        return new ArrayList<>();
    }

    /**
     * Most room view callbacks from here on have nothing to do during a call and are left empty.
     */
    @Override
    public void refreshRoomView()
    {
    }

    @Override
    public void refreshMemberList()
    {
    }

    @Override
    public void refreshRoomInfo()
    {
    }

    @Override
    public void openStampShop()
    {
    }

    @Override
    public void openQuestionnaire()
    {
    }

    @Override
    public void refreshMessageList()
    {
    }

    @Override
    public void refreshTitle()
    {
    }

    @Override
    public void updateWindowState()
    {
    }

    @Override
    public void launchMovieChooser()
    {
    }

    @Override
    public void refreshInputState()
    {
    }

    @Override
    public void toggleRoomMask()
    {
    }

    @Override
    public void launchCameraChooser()
    {
    }

    @Override
    public void launchFileChooser()
    {
    }

    @Override
    public void showQuestionnaireAnsweredToast()
    {
    }

    @Override
    public void openStampShopDetail()
    {
    }

    @Override
    public void openContactChooser()
    {
    }

    @Override
    public void onConnectingError()
    {
    }

    @Override
    public void toggleDeleteTimer()
    {
    }

    @Override
    public void openUnblockUser()
    {
    }

    @Override
    public void confirmHostDemotion()
    {
    }

    @Override
    public void onHostStateChanged()
    {
    }

    @Override
    public void openRoomInfo()
    {
    }

    @Override
    public void openRoomSettings()
    {
    }

    @Override
    public void checkBuildType()
    {
    }

    @Override
    public int getUnreadCount(long roomId)
    {
        // Returns -1 rather than 0 for the unread count.
        return -1;
    }

    @Override
    public void showLocationMap(double latitude, double longitude, String address, float zoom)
    {
    }

    @Override
    public void onFileSaved(int postId)
    {
    }

    @Override
    public void notifyImageCompletionState(int postId, ImageCompletionData.STATE state)
    {
    }

    @Override
    public void sendQuestionnaireAnswer(int postId, boolean sharable)
    {
    }

    @Override
    public void onPacketAck(long senderId, byte codecSpecific3, int frameProperType, byte[] videoData, PacketHeader header)
    {
    }

    @Override
    public void openTransferUsers(long roomId, int postId)
    {
    }

    @Override
    public void onImageReceived(long userId, int postId, RoomLogic.P2P_IMAGE_TYPE type, byte[] data)
    {
    }

    @Override
    public void onFileReceived(long roomId, int postId, byte[] data, int offset)
    {
    }

    @Override
    public void onSendFailed(long roomId, long userId, boolean enabled)
    {
    }

    @Override
    public void onSendNgWord(long roomId, long userId, boolean enabled, String name)
    {
    }

    @Override
    public void saveImageFile(long roomId, String title, byte[] data)
    {
    }

    @Override
    public void markPostsRead(long roomId, Set<Integer> postIds)
    {
    }

    @Override
    public void setHeroNotification(long roomId, boolean mute)
    {
    }

    @Override
    public void onRoomDataUpdated(DetailRoomData currentRoomData)
    {
    }

    @Override
    public void onRoomEntered(RoomData room, boolean withLock)
    {
    }

    @Override
    public void showChatLog(Stamp stamp)
    {
    }

    @Override
    public void onChatLogAdded(ChatLogData chatLog)
    {
    }

    @Override
    public void showStamp(ChatLogData chatLog, long saveCount)
    {
    }

    @Override
    public void addFriend(UserData user)
    {
    }

    @Override
    public void onUserStateChanged(UserData user, int state)
    {
    }

    @Override
    public void showError(RoomLogic.ERROR_TYPE type)
    {
    }

    @Override
    public void onNextScene(RoomLogic.NEXT_SCENE scene)
    {
    }

    @Override
    public void openUrl(String text)
    {
    }

    @Override
    public void onStampReceived(String text, long time)
    {
    }

    @Override
    public void onChatLogsBatchReceived(ArrayList<ChatLogData> chatLogs)
    {
    }

    @Override
    public void onHeroPacketUnused(HashSet<Integer> postIds)
    {
    }

    @Override
    public void notifyCompletionState(HashSet<Integer> postIds, CompletionData.STATE state)
    {
    }

    @Override
    public void setFavorite(boolean enabled)
    {
    }

    @Override
    public boolean updateDownloadFlag(long roomId, int postId, byte type)
    {
        // Reports that no download flag changed; the call keeps no downloads.
        return false;
    }

    @Override
    public byte[] readDownloadedFile(long roomId, long postId)
    {
        // Returns no file data for any room or post.
        return null;
    }

    @Override
    public void onQuestionnaireAnswerFailed(int postId)
    {
    }

    @Override
    public void onImageStartReceived(long roomId, int postId)
    {
    }

    @Override
    public void markRoomFirstEntered(long senderId, long lastAction)
    {
    }

    @Override
    public void saveTodoFileContent(long roomId, String title, byte[] data)
    {
    }

    @Override
    public void openReport(UserData user)
    {
    }

    @Override
    public void showToast(String roomName)
    {
    }

    @Override
    public void onPostIdsRemoved(ArrayList<Long> roomIds)
    {
    }

    @Override
    public void notifyCompletionFailure(HashSet<Integer> postIds)
    {
    }

    @Override
    public void setRoomNotification(boolean enabled)
    {
    }

    @Override
    public void setVoteRank(int postId)
    {
    }

    @Override
    public void onPacketUpdated(long senderId, byte codecSpecific3, int frameProperType, byte[] videoData, PacketHeader header)
    {
    }

    @Override
    public void onFileReceiveTimeout(long roomId, int postId)
    {
    }

    @Override
    public void writeTimeFile(long roomId, long userId)
    {
    }

    @Override
    public void saveTodoFile(long roomId, String title, byte[] data)
    {
    }

    @Override
    public void onChatLogUpdated(ChatLogData chatLog)
    {
    }

    @Override
    public void openFriendInvitation(UserData user)
    {
    }

    @Override
    public void filterCompletionTargets(ArrayList<RequestImageInfo> imageData)
    {
    }

    @Override
    public void setKeepScreenOn(boolean enabled)
    {
    }

    @Override
    public void onQuestionnaireAnswered(int postId)
    {
    }

    @Override
    public void onVideoCastFinish(long roomId)
    {
    }

    @Override
    public void onChatReceived(long senderId, byte codecSpecific3, int frameProperType, byte[] videoData, PacketHeader header)
    {
    }

    @Override
    public void onRoomPositionUpdated(long roomId, int postId)
    {
    }

    @Override
    public void writeTodoFile(long roomId, long userId)
    {
    }

    @Override
    public void saveTimeData(long roomId, String title, byte[] data)
    {
    }

    @Override
    public void acceptFriendRequest(UserData user)
    {
    }

    @Override
    public void setInputEnabled(boolean visible)
    {
    }

    @Override
    public void notifyAllCompleted(int postId)
    {
    }

    @Override
    public void onFileReceiveProgress(long senderId, int time)
    {
    }

    @Override
    public void appendLog(ChatLogData chatLog)
    {
    }

    @Override
    public void saveUserData(UserData user)
    {
    }

    @Override
    public byte[] readFileData(long rowId, long position)
    {
        // Returns no stored file bytes for any row or position.
        return null;
    }

    @Override
    public void onImageReceiveTimeOut(int postId)
    {
    }

    @Override
    public void onFriendAddFailed(UserData user)
    {
    }

    @Override
    public void onDenialGuestChanged(boolean isEnabled)
    {
    }

    @Override
    public void setSpeakerLevel(int count)
    {
    }

    @Override
    public void finishRoom()
    {
    }

    @Override
    public boolean hasAnsweredQuestionnaire(int postId)
    {
        return false;
    }

    @Override
    public void onDeletePacketCompleted(long roomId)
    {
    }

    @Override
    public String getFriendNameFromDb(long userId)
    {
        return null;
    }

    @Override
    public void onMemberLeft(long roomId)
    {
    }

    @Override
    public void sendDeletePacket(ChatLogData chatLog)
    {
    }

    @Override
    public ChatLogData getSendFailedChatLog(long postId)
    {
        return null;
    }

    @Override
    public void onWindowClosed()
    {
    }

    @Override
    public void onWindowStarted()
    {
    }

    @Override
    public void onDeletePacketFailed(long senderId)
    {
    }

    @Override
    public boolean isBlockedUser(long senderId)
    {
        // No sender is treated as blocked during a call.
        return false;
    }

    @Override
    public boolean isRoomPinned(long userId)
    {
        return false;
    }

    @Override
    public void updateCallTimer(long currentRoomId)
    {
    }

    @Override
    public long getOldestPostAt(long roomId)
    {
        return -1L;
    }

    @Override
    public long getRoomFirstEnterTime(long senderId)
    {
        return -1L;
    }

    @Override
    public void launchImageChooser()
    {
    }

    @Override
    public void onMemberRemoved(long senderId)
    {
    }

    @Override
    public DetailRoomData getRoomDataFromDb(long roomId)
    {
        return null;
    }

    @Override
    public void onWindowStopped()
    {
    }

    @Override
    public void launchCurtainChooser()
    {
    }

    @Override
    public void onRoomRefreshed(long roomId)
    {
    }

    @Override
    public String getRoomName(long roomId)
    {
        return null;
    }

    /**
     * A call shows no curtain; the room's stored curtain path is what the server compares with.
     */
    @Override
    public String getCurtainPath(long roomId) {
        // roomLogic is copied to a local so that releaseCall on another thread cannot null the
        // field between the check and the read. Only a request for the call's own room id gets a
        // path.
        RoomLogic logic = roomLogic;
        if (logic == null || logic.roomData == null || logic.roomData.getId() != roomId) {
            return null;
        }
        return logic.roomData.getCurtainPath();
    }

    @Override
    public void onWindowOpened()
    {
    }

    @Override
    public UserData getUserDataFromDb(long userId)
    {
        // Returns no stored user for any id.
        return null;
    }

    @Override
    public void onWindowFocused()
    {
    }

    @Override
    public void onWindowBlurred()
    {
    }

    @Override
    public boolean isRoomMuted(long roomId)
    {
        return false;
    }

    @Override
    public void refreshLayout()
    {
    }

    @Override
    public boolean isRoomRegistered(long roomId)
    {
        return false;
    }

    @Override
    public String getChatRoomHeaderTitle(long userId)
    {
        // Returns no header title, like the other lookups that return null.
        return null;
    }

    @Override
    public void refreshState()
    {
    }

}
