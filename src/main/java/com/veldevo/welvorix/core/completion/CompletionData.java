/*
 * Tracks one completion exchange for a room, either outgoing (SEND) or incoming (RECEIVE), and
 * drives it from a private single-thread scheduler that repeatedly runs checkTimeOut. The state
 * and lastUpdateTime fields decide when a step has waited too long. A SEND then simply fails. A
 * RECEIVE with gcmEnabled posts its collected post ids to the server, resending from SENT_GCM a
 * limited number of times; otherwise it reports a receive timeout, pushes to the senders of
 * still-empty posts and finishes. For RECEIVE, state and post id changes are forwarded to
 * WelvorixLogic and the current RoomLogic, and close() stops the scheduler and waits for any send
 * in flight.
 */
package com.veldevo.welvorix.core.completion;

import android.content.Context;
import android.database.Cursor;

import app.chat.ChatEventHandler;
import app.db.SqliteWrapper;
import app.melvovia.FixedPoolExecutor;
import app.melvovia.ScheduledPoolExecutor;
import app.welvorix.TaskScheduler;
import app.welvorix.callback.CompletionSender;
import app.welvorix.callback.CompletionNotifier;
import app.welvorix.callback.WelvorixLogic;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;
import app.stream.split.CompletionCallback;
import app.stream.split.CompletionGcmCallback;
import app.stream.split.CompletionPushManager;
import app.util.AppUtils;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.RoomLogic;

import crypto.text.TextUtils2;

import java.util.HashSet;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class CompletionData implements CompletionCallback {

    public TYPE type;
    public long roomId;
    public long peerId;
    public CompletionSender sender;
    /**
     * Ids of posts awaiting completion; also the monitor that the add, remove and get methods
     * synchronize on.
     */
    public final HashSet<Integer> postIds = new HashSet<>();
    /**
     * Read by the timeout task on the scheduler thread to pick the timeout; change it through
     * setState so RECEIVE listeners are told.
     */
    public STATE state;
    /**
     * Baseline in milliseconds for the timeout check; refreshed on creation, on peer arrival and
     * each time a timeout fires.
     */
    public long lastUpdateTime;
    /**
     * Single-thread scheduler owned by this object; only close() shuts it down.
     */
    public final TaskScheduler executor;
    /**
     * True while a GCM request is in flight; close() waits on it, and the timeout task skips
     * sending while it is set.
     */
    public boolean sendProcessing = false;
    public boolean gcmEnabled = false;

    /**
     * Decremented when a RECEIVE with gcmEnabled times out in any state other than ENTERED or
     * SENT_QUERY, because the condition short-circuits on those two; starting from 2, SENT_GCM
     * expiries resend at 1 and at 0 and fail at -1.
     */
    public int gcmRetryCount = 2;

    /**
     * Cleared when the exchange ends, after which the scheduled task does nothing on later ticks
     * until close() stops it.
     */
    public boolean active = true;

    public enum TYPE {
        SEND,
        RECEIVE,
    }

    public enum STATE {
        NONE,
        ENTERED,
        SENT_QUERY,
        SENT_GCM,
        FAILURE,
        COMPLETED,
    }

    /**
     * Fields are set before setState(ENTERED) so its log lines and the RECEIVE branch see the
     * right room and type.
     */
    public CompletionData(CompletionSender sender, long roomId, long peerId, TYPE type) {
        this.sender = sender;
        this.roomId = roomId;
        this.peerId = peerId;
        this.type = type;
        this.setState(STATE.ENTERED);
        this.lastUpdateTime = System.currentTimeMillis();
        executor = AppUtils.executorFactory.createScheduledExecutorService(1);
        // Exceptions from a check are caught and printed inside the task, and the active flag
        // turns the task into a no-op once the exchange has ended.
        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                if(active) {
                    try {
                        checkTimeOut(CompletionData.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        ((ScheduledPoolExecutor) executor).scheduleAtFixedRate(timeoutTask, 1000L, 100L);
    }

    /**
     * For RECEIVE, a CompletionNotifier is queued on the current RoomLogic's executor only when
     * that logic is active, belongs to this roomId and its executor is not shut down; otherwise
     * the new state is only stored.
     */
    public final void setState(STATE state) {
        Log.log("[補完]CompletionData:setState roomId:" + roomId
                + " state:" + state
                + " type:" + type);
        if(Log.isEnabled()) Log.warn("CompletionData", "setState "
                + "roomId:" + roomId + " "
                + "state:" + state + " "
                + "type:" + type);
        this.state = state;

        if(type == CompletionData.TYPE.RECEIVE) {
            final WelvorixLogic welvorix = WelvorixLogic.getInstance();
            if (Log.isEnabled()) Log.warn("WelvorixLogic", "onCompletionReceiveStateChanged: roomId:" + roomId + " state:" + state);
            RoomLogic logic = welvorix.getCurrentRoomLogic();
            if (logic != null && logic.isActive() && logic.getRoomId() == roomId) {
                // Copied so the notifier works on a fixed set while ids keep being added or
                // removed.
                HashSet<Integer> currentPostIds = new HashSet<>(postIds);
                if (!((FixedPoolExecutor) logic.executor).isShutdown()) {
                    ((FixedPoolExecutor) logic.executor).execute(new CompletionNotifier(logic, currentPostIds, state));
                }
            }
        }
    }

    /**
     * Moves ENTERED to SENT_QUERY and leaves any other state as it is; lastUpdateTime is refreshed
     * either way, so the current state's timeout restarts, e.g. 10000 ms in SENT_QUERY.
     */
    public void onPeerAdded() {
        if(Log.isEnabled()) Log.warn("CompletionData", "addedPeer "
                + "roomId:" + roomId + " "
                + "state:" + state);

        if(state == STATE.ENTERED) {
            setState(STATE.SENT_QUERY);
        }
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Returns a copy taken under the lock, so callers such as checkTimeOut can iterate or join it
     * freely.
     */
    public HashSet<Integer> getPostIds() {
        synchronized (postIds) {
            return new HashSet<>(postIds);
        }
    }

    /**
     * Shuts down the wrapped executor, waits on it through awaitTermination, then polls every 10
     * ms until sendProcessing is false; an interrupt ends the waiting and is only printed.
     */
    @Override
    public void close() {
        ((ScheduledPoolExecutor) executor).executor.shutdown();
        try {
            ((ScheduledPoolExecutor) executor).awaitTermination(5606024L);
            // Relies on the request callback, or the null-request path in checkTimeOut, to clear
            // the flag.
            while (sendProcessing) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicates are ignored and cause no update; a new id on a RECEIVE passes the whole live set
     * to WelvorixLogic while the lock is still held.
     */
    public void addPostId(int postId) {
        synchronized (postIds) {
            if (!postIds.contains(postId)) {
                postIds.add(postId);
                if (type == TYPE.RECEIVE) {
                    final WelvorixLogic welvorix = WelvorixLogic.getInstance();
                    welvorix.updateCompletionPostIds(roomId, postIds);
                }
            }
        }
    }

    /**
     * Adds all new ids first and sends at most one update for RECEIVE, only if something changed;
     * an empty list or a list of duplicates does nothing.
     */
    public void addPostIds(List<Integer> postIdList) {
        synchronized (postIds) {
            boolean changed = false;
            for (int postId : postIdList) {
                if (!postIds.contains(postId)) {
                    postIds.add(postId);
                    changed = true;
                }
            }
            if (changed && type == TYPE.RECEIVE) {
                final WelvorixLogic welvorix = WelvorixLogic.getInstance();
                welvorix.updateCompletionPostIds(roomId, postIds);
            }
        }
    }

    /**
     * For RECEIVE the removal is forwarded even when the id was not in the set; postId is unboxed
     * there, so it must not be null for that type.
     */
    public void removePostId(Integer postId) {
        synchronized (postIds) {
            postIds.remove(postId);

            if (type == TYPE.RECEIVE) {
                final WelvorixLogic welvorix = WelvorixLogic.getInstance();
                welvorix.removeCompletionPostId(roomId, postId.intValue());
            }
        }
    }

    /**
     * Acts only once lastUpdateTime is older than the state's timeout; e.g. ENTERED without GCM
     * and lastUpdateTime T fires on the first tick after T+5000.
     */
    public static void checkTimeOut(CompletionData self) {
        // State is read once so the timeout and the retry condition below use the same value even
        // if setState runs meanwhile.
        final STATE state = self.state;
        final long timeout;
        switch (state) {
            case ENTERED:
                timeout = self.gcmEnabled ? 1000 : 5000;
                break;
            case SENT_QUERY:
                timeout = 10000;
                break;
            case SENT_GCM :
                timeout = 2000;
                break;
            // NONE, FAILURE and COMPLETED use 0, so they expire on the first tick whose clock has
            // moved past lastUpdateTime.
            default:
                timeout = 0;
                break;
        }

        if(self.lastUpdateTime < (System.currentTimeMillis() - timeout)) {
            // Reset first so that, if the exchange stays active after a GCM send, the next action
            // waits a full timeout from now.
            self.lastUpdateTime = System.currentTimeMillis();
            switch (self.type) {
                // A sending exchange has no retry: it reports failure and stops.
                case SEND: {
                    self.sender.failCompletion(self.roomId);
                    self.active = false;
                }
                break;
                case RECEIVE: {
                    boolean failTimeout = true;

                    // Without GCM, a RECEIVE timeout goes straight to the failure handling below.
                    if(self.gcmEnabled) {
                        // ENTERED and SENT_QUERY send without consuming a retry; SENT_GCM sends
                        // only while the decremented count is still 0 or more.
                        if (state == STATE.ENTERED
                                || state == STATE.SENT_QUERY
                                || (--self.gcmRetryCount >= 0
                                && state == STATE.SENT_GCM)) {
                            failTimeout = false;
                            Log.log("[補完]" + CompletionData.class.getSimpleName() + ":" + "sendGcm"
                                    + " roomId:" + self.roomId
                                    + " type:" + self.type);

                            // A send is already in flight, so this round is skipped; the break
                            // leaves the type switch, so the failure path is not taken either.
                            if(self.sendProcessing) {
                                Log.log("[補完]" + CompletionData.class.getSimpleName() + ":" + "sendGcm"
                                        + " roomId:" + self.roomId
                                        + " type:" + self.type
                                        + " now sendProcessing return.");
                                break;
                            }

                            PostRequest request;
                            final HashSet<Integer> currentPostIds = self.getPostIds();
                            // Ids joined with commas, e.g. {3, 7} becomes "3,7" in HashSet order;
                            // an empty set means nothing to ask for, so the exchange finishes
                            // instead.
                            String postData = TextUtils2.join(",", currentPostIds);
                            if(postData.isEmpty()) {
                                self.sender.finishCompletion(self.roomId);
                                self.active = false;
                                self.sendProcessing = false;

                                Log.log("[補完]" + CompletionData.class.getSimpleName() + ":" + "sendGcm"
                                        + " roomId:" + self.roomId
                                        + " type:" + self.type
                                        + " postData.isEmpty() return.");

                                break;
                            }

                            final HashSet<Long> ignoreList = self.sender.getIgnoreList(self.roomId, currentPostIds);

                            if(Log.isEnabled()) Log.log(CompletionData.class.getSimpleName(), "sendGcm ignoreList:" + ignoreList);

                            // Set before the request is built and posted. It is cleared by the
                            // callback, or below when no request could be created, and close()
                            // spins until it is false.
                            self.sendProcessing = true;

                            final CompletionGcmCallback requestCallback = new CompletionGcmCallback(self);
                            request = RequestFactory.createPostRequest(requestCallback);
                            // A null request means nothing was sent, so the flag is cleared to
                            // keep close() from waiting; failTimeout stays false, so the next
                            // expiry runs the same check again.
                            if (request != null) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("user_id", MainUserData.getInstance().userId);
                                    jsonObject.put("room_id", self.roomId);
                                    jsonObject.put("post_type", 24);
                                    jsonObject.put("post_data", postData);
                                    jsonObject.put("ignore_list", TextUtils2.join(",", ignoreList));
                                    jsonObject.put("res_code", 1);
                                    VersionCheckListenerManager.addCommonParams(jsonObject);
                                } catch (JSONException e) {
                                    // A JSON error escapes as RuntimeException, which the
                                    // scheduled task catches and prints.
                                    throw new RuntimeException(e);
                                }
                                ((AsyncPostRequest) request).execute(ApiEndpoints.POST_ENDPOINT, jsonObject.toString());
                            } else {
                                self.sendProcessing = false;
                            }
                            break;
                        }
                    }

                    if(failTimeout) {
                        // Snapshot of the timed-out ids, used both for the room notification and
                        // for the lookup below.
                        final HashSet<Integer> timeoutPostIds = self.getPostIds();
                        if (Log.isEnabled())
                            Log.log(CompletionData.class.getSimpleName(), "checkTimeOut "
                                    + "受信タイムアウト roomId:" + self.roomId + " "
                                    + "postIds:" + timeoutPostIds.toString());

                        final WelvorixLogic welvorix = WelvorixLogic.getInstance();
                        final long roomId = self.roomId;
                        if (Log.isEnabled()) Log.warn("WelvorixLogic", "onCompletionReceiveTimeOut: roomId:" + roomId);
                        RoomLogic logic = welvorix.getCurrentRoomLogic();
                        // Only the current RoomLogic, when active and for this room, is told of
                        // the timeout.
                        if (logic != null && logic.isActive() && logic.getRoomId() == roomId) {
                            logic.onCompletionReceiveTimeOut(timeoutPostIds);
                        }

                        ChatEventHandler chatHandler = welvorix.eventHandler;
                        SqliteWrapper sqlite = SqliteWrapper.getInstance();
                        Context context = chatHandler.getContext();
                        // senders of posts in this room that are still empty placeholders
                        final HashSet<Long> peerIdSet = new HashSet<>();
                        // Skips the query when nothing timed out; a null database or cursor also
                        // leaves peerIdSet empty, so no push is sent.
                        if (!timeoutPostIds.isEmpty()) {
                            SQLiteDatabase database = sqlite.openReadableDatabase(context);
                            if (database != null) {
                                // Selects post_by for the timed-out ids in this room whose rows
                                // have mask 1 and empty content and as_whom equal to the current
                                // user; the HashSet keeps each sender once.
                                Cursor cursor = database.rawQuery("SELECT post_by FROM chat_log_table WHERE room_id = " + roomId
                                        + " AND (mask = 1 AND content = '') AND post_id in ("
                                        + TextUtils2.join(",", timeoutPostIds)
                                        + ") AND as_whom = " + MainUserData.getInstance().userId + ";", null);
                                if (cursor != null) {
                                    for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                                        peerIdSet.add(cursor.getLong(0));
                                    }
                                    cursor.close();
                                }
                            }
                        }
                        if (peerIdSet.size() > 0) {
                            CompletionPushManager.getInstance().sendPush(roomId, peerIdSet, 0);
                        }

                        // Whether or not a push went out, the exchange is finished and
                        // deactivated.
                        self.sender.finishCompletion(self.roomId);
                        self.active = false;
                    }
                }
                break;
            }
        }
    }
}
