/*
 * Tracks the images of one room that are still being completed, keyed by post ID, with each entry
 * moving through the STATE values and acted on when it stays too long in one state. Callers add
 * entries and report progress through the on/refresh/mark methods. Each of these changes entries
 * under the lock on the entries map, and every state change is forwarded to the room currently
 * shown. A single-thread scheduler calls checkTimeouts every 100 ms after a one-second delay;
 * depending on TYPE it retries, re-queries, sends a wake-up request to the server, or removes
 * entries and reports them through the CompletionNotifier. Once a tick starts with no entries, it
 * reports the room as done and stops the loop, while close shuts the scheduler down and waits for
 * wake-up requests still in flight.
 */
package com.veldevo.welvorix.core.completion;

import app.db.SqliteWrapper;
import app.welvorix.sdk.client.logic.CompletionNotifier;
import app.welvorix.callback.ImageCompletionNotifier;
import app.welvorix.callback.WelvorixLogic;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.stream.split.CompletionCallback;
import app.stream.split.CompletionPushManager;
import app.storage.Log;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.RoomLogic.P2P_IMAGE_TYPE;
import com.veldevo.welvorix.core.net.entity.ResultData;

import app.melvovia.ScheduledPoolExecutor;
import app.welvorix.TaskScheduler;
import crypto.text.TextUtils2;

import app.util.AppUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画像の合間合間チェッカー
 */
public class ImageCompletionData implements CompletionCallback {


    // 処理タイプ
    public static enum TYPE {
        SEND_IMAGE_GCM,
        RECEIVE_IMAGE,
        RECEIVE_IMAGE_GCM,
    }

    //受信中の画像状態
    public static enum STATE {
        NONE,
        ENTERED,
        SENT_QUERY,            //問い合わせ送信済み
        ANSWER_RECEIVED,    //応答受信
        SENT_REQUEST,        //リクエスト送信済み
        PACKET_RECEIVED,    //パケット受信
        SENT_GCM,            //GCM送信済み
        COMPLETE,            //受信完了
        ERROR,
    }

    /**
     * Receives the started, failed, complete, removed, cleared and finished notifications produced
     * here, each tagged with roomId.
     */
    public CompletionNotifier store;

    public long roomId;
    public long ownerId;
    public P2P_IMAGE_TYPE imageType;
    public TYPE mode;
    /**
     * Set by close and stopRunning; the scheduled loop is gated by running, not by this flag.
     */
    public boolean closed = false;

    /**
     * Count of wake-up requests in flight: raised before each sendWakeUp and lowered in its
     * callbacks or its early return; while it is above zero, checkTimeouts sends no new wake-ups
     * and close keeps waiting.
     */
    public volatile int pendingSends=0;
    /**
     * When false the scheduled loop returns at once, so no further timeouts are checked.
     */
    public boolean running = true;

    /**
     * Locks the instance itself rather than entries, so counting never waits on the entry lock;
     * the field is volatile so the unlocked reads in checkTimeouts and close see the latest count.
     */
    private synchronized void incPendingSends() {
        pendingSends++;
    }

    private synchronized void decPendingSends() {
        pendingSends--;
    }

    /**
     * State of one post being completed; it is created already in ENTERED, which also notifies the
     * room currently shown.
     */
    public class CompletionEntry {
        public STATE state;
        public final int postId; // 投稿ID
        public final P2P_IMAGE_TYPE imageType;
        public final long startTime;
        /**
         * Fixed at creation; in the GCM modes checkTimeouts removes the entry once this is more
         * than five minutes old, whatever its state.
         */
        public long enteredTime; // 登録時間
        /**
         * Refreshed on progress reports and whenever a timeout fires; each per-state timeout is
         * measured from it.
         */
        public long lastUpdate; // 最終変更時間
        /**
         * Counts re-entries to ENTERED in RECEIVE_IMAGE mode; reset to zero whenever a packet
         * arrives.
         */
        public int retryCount; //リトライ回数

        public CompletionEntry(int postId, P2P_IMAGE_TYPE imageType, long startTime) {
            this.postId = postId;
            this.imageType = imageType;
            this.startTime = startTime;
            // Runs before the times are set, so the notification goes out while enteredTime and
            // lastUpdate are still zero.
            updateState(this, STATE.ENTERED);
            this.enteredTime = System.currentTimeMillis();
            this.lastUpdate = System.currentTimeMillis();

            this.retryCount = 0;

        }
    }

    /**
     * Keyed by post ID; every access in this class, including the wake-up callbacks, synchronizes
     * on this map.
     */
    public final HashMap<Integer, CompletionEntry> entries = new HashMap<>();
    /**
     * One thread, so timeout checks never overlap one another.
     */
    public final TaskScheduler scheduler = AppUtils.executorFactory.createScheduledExecutorService(1);

    public ImageCompletionData(CompletionNotifier store, long roomId, long ownerId, P2P_IMAGE_TYPE imageType, TYPE mode,boolean isAudience) {
        this.store = store;
        this.roomId = roomId;
        this.ownerId = ownerId;
        this.imageType = imageType;
        this.mode = mode;

        Runnable processLoopRunnable = new Runnable() {
            @Override
            public void run() {
                // Stays false for good after stopRunning, so every later tick does nothing.
                if (!running) {
                    return;
                }
                try {
                    checkTimeouts();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // First check after one second, then every 100 ms.
        scheduler.scheduleAtFixedRate(processLoopRunnable, 1000L, 100L);

        if (Log.isEnabled()) {
            Log.log("ImageCompletionData", "ImageCompletionData : roomId:" + roomId);
        }
    }

    @Override
    public void close() {
        // Stops new ticks first, then waits for the scheduler thread, and only then for
        // outstanding wake-up requests whose callbacks lower pendingSends.
        this.closed = true;
        ((ScheduledPoolExecutor) scheduler).executor.shutdown();
        try {
            scheduler.awaitTermination(5606024L);

            // 送信処理中のものが終わるまで待つ
            while(pendingSends > 0) {
                Thread.sleep(10L);
            }


        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //Entry有無
    public boolean hasEntry(int postId) {
        boolean containsKey;
        synchronized (this.entries) {
            containsKey = this.entries.containsKey(postId);
        }
        return containsKey;
    }

    public int getImageType(int postId) {
        // Falls back to the index of UNKNOWN when no entry exists for the post.
        P2P_IMAGE_TYPE imageType = P2P_IMAGE_TYPE.UNKNOWN;
        synchronized (this.entries) {
            if (this.entries.containsKey(postId)) {
                imageType = this.entries.get(postId).imageType;
            }
        }
        return imageType.getIndex();
    }

    /**
     * Takes effect at the next tick; the scheduler thread itself keeps running until close.
     */
    public void stopRunning() {
        this.closed = true;
        this.running = false;
    }


    /**
     * Copies the keys under the lock, so callers get a snapshot; the order follows HashMap
     * iteration, not insertion.
     */
    public int[] getPostIds() {
        synchronized (this.entries) {
            int[] ids = new int[entries.size()];
            int pos = 0;
            Iterator<Integer> iter = entries.keySet().iterator();
            while (iter.hasNext()) {
                ids[pos] = iter.next();
                pos++;
            }
            return ids;
        }
    }

    public int entryCount() {
        synchronized (this.entries) {
            return this.entries.size();
        }
    }

    /**
     * エントリを削除する
     */
    public void removeEntry(int postId) {
        synchronized (this.entries) {
            this.entries.remove(postId);
        }
    }

    /**
     * Only an ANSWER_RECEIVED entry advances (to SENT_REQUEST); an entry in any other state just
     * has its timeout restarted.
     */
    public void refreshEntry(int postId) {
        synchronized (this.entries) {
            CompletionEntry entry = this.entries.get(postId);
            if (entry != null) {
                if (entry.state == STATE.ANSWER_RECEIVED) {
                    updateState(entry, STATE.SENT_REQUEST);
                }
                entry.lastUpdate = System.currentTimeMillis();
            }
        }
    }

    public STATE getState(int postId) {
        CompletionEntry entry;
        // ERROR is also the result for an unknown post ID, so callers cannot tell a missing entry
        // from one in ERROR.
        STATE state = STATE.ERROR;
        synchronized (this.entries) {
            entry = this.entries.get(postId);
            if (entry != null) {
                state = this.entries.get(postId).state;
            }
        }
        return state;
    }

    /**
     * 未問い合わせのエントリを問い合わせ送信済みにする
     */
    public void requeryAll() {
        synchronized (this.entries) {
            for (CompletionEntry entry : this.entries.values()) {
                // Only ENTERED and SENT_GCM entries move to SENT_QUERY; later states are left as
                // they are.
                if ((entry.state != STATE.ENTERED) && (entry.state != STATE.SENT_GCM)) {
                    continue;
                }
                updateState(entry, STATE.SENT_QUERY);
                entry.lastUpdate = System.currentTimeMillis();
            }
        }
    }

    /**
     * パケット受信
     */
    public void onPacketReceived(int postId) {

        synchronized (this.entries) {
            CompletionEntry entry = this.entries.get(postId);
            if (entry != null) {
                // getState takes the entries lock again; Java monitors are reentrant, so this does
                // not deadlock.
                STATE state = getState(postId);
                // The state moves to PACKET_RECEIVED unless it is already there or complete, but
                // the retry count and timeout are reset either way.
                if ((state != STATE.PACKET_RECEIVED) && (state != STATE.COMPLETE)) {
                    updateState(entry, STATE.PACKET_RECEIVED);
                }
                entry.retryCount = 0;
                entry.lastUpdate = System.currentTimeMillis();
            }

        }
    }

    //Entry有無
    public boolean hasNoEntries() {
        boolean isEmpty;
        synchronized (this.entries) {
            isEmpty = this.entries.isEmpty();
        }
        return isEmpty;
    }

    public void onAnswerReceived(int postId) {

        synchronized (this.entries) {
            CompletionEntry entry = this.entries.get(postId);
            // Answers for entries in any other state are ignored.
            if ((entry != null) && (entry.state == STATE.SENT_QUERY)) {
                updateState(entry, STATE.ANSWER_RECEIVED);
                entry.lastUpdate = System.currentTimeMillis();
            }
        }
    }

    public void addEntry(int postId, P2P_IMAGE_TYPE imageType, long startTime) {

        synchronized (this.entries) {
            // A duplicate post ID keeps the existing entry and its times.
            if (!this.entries.containsKey(postId)) {
                CompletionEntry entry = new CompletionEntry(postId, imageType, startTime);
                this.entries.put(postId, entry);
            }
        }
    }

    /**
     * Runs on the scheduler thread. Under the lock it only collects the posts to remove and those
     * to retry. Removals, store notifications and wake-up requests happen after the lock is
     * released, and removeEntry takes the lock again for each post.
     */
    public final void checkTimeouts() {
        HashSet<Integer> removeIds = new HashSet<>();
        HashSet<PendingPost> retryIds = new HashSet<>();
        boolean empty ;
        synchronized (this.entries) {
            // Emptiness is sampled at the start of the tick, so entries removed during this tick
            // lead to the cleared or finished report only on the next tick.
            empty = this.entries.isEmpty();
            for (Map.Entry<Integer, CompletionEntry> mapEntry : entries.entrySet()) {

                final int postId = mapEntry.getKey();
                CompletionEntry entry = mapEntry.getValue();
                STATE state = entry.state;
                long lastUpdate = entry.lastUpdate;


                long maxTime = 0L;
                // Cases follow the STATE declaration order; NONE, COMPLETE and ERROR fall to
                // default and keep 0, so they count as timed out on every tick.
                switch (state.ordinal()) {
                    // ENTERED: 5 s when sending, 1 s in both receive modes.
                    case 1: // '\001'
                        maxTime = (mode == TYPE.SEND_IMAGE_GCM) ?
                                5000L :
                                1000L;
                        break;

                    // SENT_QUERY.
                    case 2: // '\002'
                        maxTime = 1000L;
                        break;

                    // ANSWER_RECEIVED.
                    case 3: // '\003'
                        maxTime = 5000L;
                        break;

                    // SENT_REQUEST and PACKET_RECEIVED share 1.6 s.
                    case 4: // '\004'
                    case 5: // '\005'
                        maxTime = 1600L;
                        break;

                    // SENT_GCM.
                    case 6: // '\006'
                        maxTime = 2000L;
                        break;

                    default:
                        break;
                }

                //GCM系は登録から5分経過したら削除する
                if (entry.enteredTime < System.currentTimeMillis() - 300000L &&
                        (mode == TYPE.RECEIVE_IMAGE_GCM || mode == TYPE.SEND_IMAGE_GCM)) {
                    removeIds.add(postId);
                    continue;
                }
                // Example: a SENT_QUERY entry updated at 10,000 ms has maxTime 1,000. At a tick at
                // 10,900 it is skipped; at 11,050 it times out because 10,000 < 10,050.
                if (lastUpdate >= System.currentTimeMillis() - maxTime) {
                    continue;
                }
                // Restarting the clock means a retried or re-queried entry waits another full
                // maxTime before its next timeout instead of firing every tick.
                entry.lastUpdate = System.currentTimeMillis();

                switch (mode) {
                    case SEND_IMAGE_GCM:
                        // A send not yet marked COMPLETE is removed and later reported as failed;
                        // a COMPLETE entry stays until the five-minute limit.
                        if (state != ImageCompletionData.STATE.COMPLETE) {
                            removeIds.add(postId);
                        }
                        break;

                    case RECEIVE_IMAGE:
                        if (Log.isEnabled()) {
                            Log.log("ImageCompletionData", "receive timeOut" + " roomId:" + roomId + " postId:" + postId + " state:" + state);
                        }

                        // Still unanswered, so it is queued for a wake-up request rather than
                        // counted as a retry.
                        if ((state == ImageCompletionData.STATE.ENTERED) || (state == ImageCompletionData.STATE.SENT_QUERY)) {
                            retryIds.add(new PendingPost(postId, entry.startTime, entry.imageType));
                            if (Log.isEnabled()) {
                                Log.log("ImageCompletionData", "receive addGcm" + " roomId:" + roomId + " postId:" + postId + " state:" + state);
                            }

                        } else {
                            if (Log.isEnabled()) {
                                Log.log("ImageCompletionData", "receive remove" + " roomId:" + roomId + " postId:" + postId + " state:" + state);
                            }
                            // Post-increment: counts 0 and 1 pass, so an entry gets two re-entries
                            // to ENTERED and is removed on its third timeout.
                            if (entry.retryCount++ < 2) {
                                if (Log.isEnabled()) {
                                    Log.log("ImageCompletionData", "receive retry" + " roomId:" + roomId + " postId:" + postId + " state:" + state + " count:" + entry.retryCount);
                                }
                                updateState(entry, ImageCompletionData.STATE.ENTERED);
                            } else {
                                removeIds.add(postId);
                            }
                        }
                        break;

                    case RECEIVE_IMAGE_GCM:
                        // Unanswered entries are handled as in RECEIVE_IMAGE; later states request
                        // the image again directly and are never removed for retries.
                        if ((state == ImageCompletionData.STATE.ENTERED) || (state == ImageCompletionData.STATE.SENT_QUERY)) {
                            retryIds.add(new ImageCompletionData.PendingPost(postId, entry.startTime, entry.imageType));
                            break;
                        }

                        if (state != ImageCompletionData.STATE.COMPLETE) {
                            // The request uses the entry's own imageType.
                            if (entry.imageType != P2P_IMAGE_TYPE.UNKNOWN) {
                                // THUMBNAIL goes to requestThumbnail and every other known type to
                                // requestPost; UNKNOWN sends nothing but still reaches the state
                                // change below.
                                if (entry.imageType == P2P_IMAGE_TYPE.THUMBNAIL) {
                                    WelvorixLogic.getInstance().requestThumbnail(ownerId, roomId, postId, entry.imageType.getIndex());
                                } else {
                                    WelvorixLogic.getInstance().requestPost(ownerId, roomId, postId, entry.imageType.getIndex());
                                }
                            }
                            if (Log.isEnabled()) {
                                Log.log("ImageCompletionData", "所持確認しました roomId:" + roomId + " postId:" + postId);
                            }
                            // A SENT_GCM entry keeps its state and its 2 s timeout; any other
                            // state drops back to SENT_QUERY and its 1 s timeout.
                            if (state != ImageCompletionData.STATE.SENT_GCM) {
                                updateState(entry, ImageCompletionData.STATE.SENT_QUERY);
                            }
                            break;
                        }
                        break;
                }
            }
        }
        if (!removeIds.isEmpty()) {
            for (Iterator<Integer> idIt = removeIds.iterator(); idIt.hasNext(); ) {
                int postId = idIt.next();
                switch (mode) {
                    case SEND_IMAGE_GCM:
                        removeEntry(postId);
                        store.notifyFailed(roomId, postId, true);
                        break;

                    case RECEIVE_IMAGE:
                    case RECEIVE_IMAGE_GCM:
                        // The store hears of completion before the entry is removed, and of the
                        // removal right after it.
                        store.notifyComplete(roomId, postId, true);

                        removeEntry(postId);

                        store.notifyRemoved(roomId, postId);

                        WelvorixLogic welvorixEngine = WelvorixLogic.getInstance();
                        RoomLogic roomLogic = welvorixEngine.getCurrentRoomLogic();
                        // Only the room currently shown is told of the timeout.
                        if (roomLogic != null && roomLogic.getRoomId() == roomId) {
                            roomLogic.onImageTimeOut(postId);
                        }
                        // 送信元にPush送信する。
                        ChatLogData data = SqliteWrapper.getInstance().getChatLog(welvorixEngine.eventHandler.getContext(), roomId, postId);
                        // Without a stored chat log row there is no poster to notify, so no push
                        // is sent.
                        if (data != null) {
                            HashSet<Long> ids = new HashSet<Long>();
                            ids.add(data.getPostBy());
                            CompletionPushManager.getInstance().sendPush(roomId, ids, 4);
                        }
                        break;
                }
            }

        }

        if (!retryIds.isEmpty()) {
            Log.log("[補完]ImageCompletionData:sendGcm" + " roomId:" + roomId + " type:" + mode);

            //処理中なら待つ
            if(pendingSends > 0) {
                // Nothing is sent this tick; the entries keep their refreshed lastUpdate and are
                // collected again at their next timeout.
                Log.log("[補完]ImageCompletionData:sendGcm" + " roomId:" + roomId + " type:" + mode + " now sendProcessing return.");
            }else{
                //投稿タイプ別に処理を分ける
                HashSet<PendingPost> postRetrySet = new HashSet<>();
                HashSet<PendingPost> thumbRetrySet= new HashSet<>();

                // Only POST and THUMBNAIL go out; queued posts of any other image type are dropped
                // for this tick.
                for (PendingPost pendingPost : retryIds) {

                    P2P_IMAGE_TYPE imageType = pendingPost.imageType;
                    if(imageType == P2P_IMAGE_TYPE.POST){
                        postRetrySet.add(pendingPost);
                    }else if(imageType == P2P_IMAGE_TYPE.THUMBNAIL){
                        thumbRetrySet.add(pendingPost);
                    }
                }
                //投稿画像
                if(postRetrySet.size() > 0) {
                    // Raised before the call so the count already covers this request when
                    // sendWakeUp or its callback lowers it; with both sets non-empty the count
                    // rises by two.
                    incPendingSends();
                    sendWakeUp(16,postRetrySet);
                }
                //サムネ画像
                if(thumbRetrySet.size() > 0) {
                    incPendingSends();
                    sendWakeUp(56,thumbRetrySet);
                }
            }
        }
        // In both branches stopRunning follows, so later ticks do nothing.
        if (empty) {
            switch (mode) {
                case SEND_IMAGE_GCM:
                    store.notifyCleared(roomId);
                    break;
                case RECEIVE_IMAGE:
                case RECEIVE_IMAGE_GCM:
                    store.notifyFinished(roomId);
                    break;
            }
            stopRunning();
        }
    }

    /**
     * Most callers hold the entries lock here; the room notification only queues an
     * ImageCompletionNotifier on the room's event executor, so its work runs later on that
     * executor.
     */
    public final void updateState(CompletionEntry entry, STATE state) {
        Log.log("[補完]ImageCompletionData:setState" + " roomId:" + roomId + " postId:" + entry.postId + " type:" + mode + " state:" + state);
        entry.state = state;
        WelvorixLogic welvorix = WelvorixLogic.getInstance();
        if (Log.isEnabled()) {
            Log.log("WelvorixLogic", "onImageCompletionStateChanged: roomId:" + roomId + " postId:" + entry.postId + " state:" + state);
        }
        // 表示中のルームであれば状態変更を通知する
        RoomLogic roomLogic = welvorix.getCurrentRoomLogic();
        // Skipped when no room is shown, another room is shown, or that room's executor has been
        // shut down.
        if (roomLogic != null && roomLogic.getRoomId() == roomId && !roomLogic.eventExecutor.isShutdown()) {
            roomLogic.eventExecutor.execute(new ImageCompletionNotifier(roomLogic, entry.postId, state));
        }
    }

    /**
     * Any state, ERROR included, becomes COMPLETE; unknown post IDs are ignored.
     */
    public void markComplete(int postId) {
        synchronized (this.entries) {
            CompletionEntry entry = this.entries.get(postId);
            if (entry != null) {
                updateState(entry, STATE.COMPLETE);
            }
        }
    }



    /**
     * equals and hashCode are not overridden, so sets of these hold one object per queued retry;
     * toString yields the post ID that goes into the comma-joined post_data.
     */
    public class PendingPost {
        public int postId;
        public P2P_IMAGE_TYPE imageType;

        public PendingPost(int postId, long startTime, P2P_IMAGE_TYPE imageType) {
            this.postId = postId;
            this.imageType = imageType;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(postId);
            return sb.toString();
        }
    }

    /**
     * postType is sent as given: checkTimeouts passes 16 for POST images and 56 for THUMBNAIL
     * images. Each call must be preceded by one incPendingSends, which the early return or the
     * callback undoes.
     */
    public final void sendWakeUp(final int postType , final Set<PendingPost> pending) {

        Log.log("[補完]ImageCompletionData:executeWakeUp" + " roomId:" + roomId + " type:" + mode);

        PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String response) throws Exception {
                // The response body is URL-decoded before JSON parsing, and its ret object carries
                // the result flag.
                String decode = URLDecoder.decode(response, "UTF-8");
                JSONObject responseJson = new JSONObject(decode);
                ResultData resp = ResultData.fromJSON(responseJson
                        .getJSONObject("ret"));

                // Flag 0 means success: pending entries still present move to SENT_GCM and restart
                // their timeout, while posts removed in the meantime are skipped.
                if (resp.getFlag() == 0) {
                    Log.log("[補完]ImageCompletionData:executeWakeUp" + " roomId:" + roomId + " type:" + mode + " SUCCESS");
                    for (PendingPost pendingPost : pending) {
                        synchronized (entries) {
                            CompletionEntry entry = entries.get(pendingPost.postId);
                            if (entry != null) {
                                updateState(entry, STATE.SENT_GCM);
                                entry.lastUpdate = System.currentTimeMillis();
                            }
                        }
                    }
                } else {

                    // Any other flag removes and reports every pending post, then hands the error
                    // code and full response to the version check.
                    Log.log("[補完]ImageCompletionData:executeWakeUp" + " roomId:" + roomId + " type:" + mode + " FAILURE");
                    for (PendingPost pendingPost : pending) {
                        removeEntry(pendingPost.postId);
                        store.notifyRemoved(roomId, pendingPost.postId);
                    }

                    VersionCheckListenerManager.handleVersionResponse(resp.getError_code(), responseJson);
                }
                decPendingSends();
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // A transport failure removes the posts just like a non-zero flag, but without the
                // version check.
                for (PendingPost pendingPost : pending) {
                    removeEntry(pendingPost.postId);
                    store.notifyRemoved(roomId, pendingPost.postId);
                }
                decPendingSends();
            }
        });


        // Joins each PendingPost's toString, so posts 7 and 9 give "7,9" in the set's iteration
        // order.
        String postData = TextUtils2.join(",", pending);

        // With no request or no posts, it reports started, stops the loop and lowers the count
        // that a callback would otherwise lower.
        if (request == null || postData.isEmpty()) {

            Log.log("[補完]ImageCompletionData:executeWakeUp" + " roomId:" + roomId + " type:" + mode + " postData.isEmpty() return.");
            store.notifyStarted(roomId);
            this.stopRunning();
            decPendingSends();
            return;
        }


        JSONObject params = new JSONObject();
        try {
            params.put("user_id", MainUserData.getInstance().userId);
            params.put("room_id", roomId);
            params.put("post_data", postData);
            params.put("post_type", postType);
            params.put("res_code", 1);

            // Shared parameters are added after the request-specific ones.
            VersionCheckListenerManager.addCommonParams(params);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        request.execute(ApiEndpoints.POST_ENDPOINT, params.toString());
    }
}
