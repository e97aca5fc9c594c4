/*
 * Runs a data move as a state machine that a Timer checks every ten seconds once startMoving is
 * called. In ENTRY with autoEntry on, each tick builds a key from the user id and roomKey. It then
 * asks WelvorixLogic to create a private network with a MovingRoomCreateListener and moves to
 * ENTRY_WAIT so later ticks do not repeat the request. Ticks in any other state only log the
 * state.
 */
package com.veldevo.welvorix.core.logic;

import app.welvorix.callback.MovingRoomCreateListener;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.RefCountedHolder;
import app.storage.Log;
import app.callback.MovingListener;

import app.util.AppUtils;

import com.veldevo.welvorix.core.MainUserData;

import java.util.Timer;
import java.util.TimerTask;

public class MovingLogic implements RefCountedHolder {

    public byte stateFlag = 0;

    public MOVING_ERROR_TYPE errorType;

    public MovingListener listener = null;
    public byte refCount = 0;

    /**
     * Counts registrations the same way as the main tab's setListener: the listener is cleared
     * only when the count drops to zero.
     */
    public void setListener(MovingListener listener) {
        if(listener == null) {
            if (--refCount == 0) {
                this.listener = null;
            }
        } else {
            ++refCount;
            this.listener = listener;
        }
    }

    public MOVING_STATE state = null;

    public static enum MOVING_ERROR_TYPE {
        NONE, CREATE_NETWORK_FAILED, CREATE_PRIVATE_ROOM_FAILED;
    }

    public String roomKey = null;

    public Timer pollTimer = null;

    public boolean autoEntry = true;

    public static enum ERROR_TYPE {
        GET_ONE_TIME_ID;
    }

    public static enum MOVING_STATE {
        ENTRY, ENTRY_WAIT,
        SIZE_CHECK, SIZE_CHECK_WAIT, MOVE_CHAT_LOG_TABLE, MOVE_CHAT_LOG_TABLE_WAIT,
        MOVE_FRIEND_TABLE, MOVE_FRIEND_TABLE_WAIT,
        MOVE_ROOM_TABLE, MOVE_ROOM_TABLE_WAIT, MOVE_DIALOG_TABLE,
        MOVE_DIALOG_TABLE_WAIT, MOVE_PROMOTION_TABLE, MOVE_PROMOTION_TABLE_WAIT,
        MOVE_SUMMARY_TABLE, MOVE_SUMMARY_TABLE_WAIT,
        MOVE_DATA_BIN, MOVE_DATA_BIN_WAIT, MOVE_COOP_DATA_BIN, MOVE_COOP_DATA_BIN_WAIT,
        UPDATE_SERVER_DATA, UPDATE_SERVER_DATA_WAIT,
        FINISH, ERROR;
    }

    public MovingLogic() {
        state = MOVING_STATE.ENTRY;
        MOVING_ERROR_TYPE type = MOVING_ERROR_TYPE.NONE;
    }

    public void startMoving(boolean autoEntry) {
        // While a timer exists, a further call is ignored, so at most one poller runs.
        if(pollTimer != null) {
            return;
        }
        this.autoEntry = autoEntry;
        state = MOVING_STATE.ENTRY;
        pollTimer = new Timer();
        // The first tick runs at once and later ticks every 10000 ms, on the Timer's own thread.
        pollTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if(Log.isEnabled()) {
                    Log.log("MovingLogic", AppUtils.newBuilderWith("movingMain:").append(state).toString());
                }
                switch(state) {
                    case ENTRY:
                        if(autoEntry) {
                            // %1$d uses the user id twice. Example: id 7 and roomKey "abc" give
                            // "7,7" and then "7,7_abc", and a null roomKey becomes the text
                            // "null".
                            String userId = String.format("%1$d,%1$d", MainUserData.getInstance().userId);
                            String key = String.format("%s_%s", userId, roomKey);
                            if(Log.isEnabled()) {
                                Log.log("MovingLogic", "createPrivateNetWork");
                            }
                            WelvorixLogic.getInstance().createPrivateNetwork(key,
                                    new MovingRoomCreateListener(MovingLogic.this, key));
                            state = MOVING_STATE.ENTRY_WAIT;
                        }
                        break;
                }
            }
        }, 0, 10000);
    }

}
