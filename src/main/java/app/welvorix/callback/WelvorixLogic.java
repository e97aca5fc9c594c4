/*
 * A single shared object that the app's screens use to reach the native link engine it inherits:
 * opening and closing the link, entering and leaving room networks, sending posts of every kind,
 * asking peers for posts and files, and sending reports and short-url requests to the server. A
 * handle of 0 in welvorixHandle means the link is closed, and most methods check it first. Every
 * post goes through registerPost, an HTTP request whose answer is stored as a ChatLogData and
 * handed to a listener. That listener is usually a PacketSender, which sends it to the peers and
 * then updates completion and the send logics. pendingMessages and sendNetworkIds track sends in
 * flight, so completePost can leave a network that was entered only to send a post. An open link
 * runs a one-second timer that queues the file-close and UDP-timeout tasks.
 */
package app.welvorix.callback;

import android.content.Context;

import app.callback.RoomListener;
import app.chat.ChatEventHandler;
import app.core.logic.CompletionLogic;
import app.db.SqliteWrapper;
import app.model.ChatListener;
import app.model.ChatLogListener;
import app.model.FinishListener;
import app.model.PrepareListener;
import app.model.ResetListener;
import app.model.ShortUrlListener;
import app.model.SubmitListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;
import app.stream.split.TimedId;
import app.util.AppUtils;
import app.welvorix.model.NetworkInfo;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.PlatformWrapper;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.ShareLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import core.net.LinkcastLogic;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's facade to the P2P link: the screens reach the engine through it (rooms, posts of
 * every kind, transfers, post and image requests, reports) and it holds the state they share
 * (the app's event handler, the startup loader, the share logic). Posts are registered with the
 * server first, which gives them their id, then sent to the room's peers by the engine.
 */
public class WelvorixLogic extends LinkcastLogic {

    /**
     * Created on first use by getInstance and never replaced afterwards; the constructor is
     * protected, so callers get the same object.
     */
    private static WelvorixLogic instance;

    /**
     * The method is synchronized, so two threads that call it first at the same moment still get
     * one instance; it never returns null.
     */
    public static synchronized WelvorixLogic getInstance() {
        if (instance == null) {
            instance = new WelvorixLogic();
        }
        return instance;
    }

    /**
     * Sizes of the parts image and file data are sent in.
     */
    public static final int IMAGE_PART_SIZE = 20000;
    /**
     * readFilePart turns a part index into the byte offset index * FILE_PART_SIZE. For a
     * 45000-byte file, part 2 starts at 40000 and returns the last 5000 bytes.
     */
    public static final int FILE_PART_SIZE = 20000;

    /**
     * The server's error for a post that holds one of its room's NG words; its message is the word.
     */
    public static final int ERROR_NG_WORD = 304;

    /**
     * How long a network creation may take before its listener is reset.
     */
    public static final long NETWORK_CREATE_TIMEOUT = 10000L;

    /**
     * Set when the server list no longer holds the server the link is made to.
     */
    public final AtomicBoolean reconnectRequested = new AtomicBoolean(false);

    /**
     * The app's handler of engine and content events (set by the application).
     */
    public ChatEventHandler eventHandler = null;
    /**
     * When set, PacketSender tells it of every sent post, and also of the room send for text
     * posts; when null, these notices are skipped.
     */
    public ShareLogic shareLogic = null;

    /**
     * The listener of the network creation that runs now, reset when it times out.
     */
    public ResetListener resetListener = null;

    /**
     * Open file handles for parts being read, by path; FileCloseTask closes the idle ones.
     */
    public final HashMap<String, TimedId> timedIds = new HashMap<String, TimedId>();
    /**
     * Taken from AppUtils.welvorixNative in open, and only when that object is a PlatformWrapper;
     * otherwise it keeps its earlier value.
     */
    public PlatformWrapper fileHandler = null;
    /**
     * A new timer is made in each open that gets a handle, and close cancels it and sets it to
     * null; it runs as a daemon, so it does not keep the process alive.
     */
    public Timer fileCloseTimer = null;

    /**
     * UDP health, checked by UdpTimeoutTask.
     */
    public final AtomicLong lastTimeoutCheck = new AtomicLong(System.currentTimeMillis());
    /**
     * Cleared together with lastTimeoutCheck in open, so a timeout from an earlier session does
     * not count against a new link.
     */
    public final AtomicBoolean udpTimedOut = new AtomicBoolean(false);

    /**
     * The network of the cast that is being watched, 0 when none.
     */
    public long castRoomId = 0L;

    /**
     * Rooms the public room search found through room checks, in arrival order.
     */
    public final List<Long> arrivedRoomIds = new ArrayList<Long>();
    /**
     * Set back to 0 in reset, together with the list above.
     */
    public long latestArrivedRoomId = 0L;

    /**
     * Room networks entered only to send a post; they are left when the post is complete.
     */
    public final HashSet<Long> sendNetworkIds = new HashSet<Long>();

    /**
     * A room and network pair is in here from the moment a send listener is built until its send
     * succeeds or fails. completePost will not leave a send-only network while its pair is still
     * pending.
     */
    public final PendingMessages pendingMessages = new PendingMessages();

    /**
     * Posts this device sends now, by room and network.
     */
    public static class PendingMessages {
        /**
         * Each pair is stored as the text "roomId_networkId", so room 12 on network 340 becomes
         * "12_340" and a sendPacket with no network becomes "12_-1". Adding a pair that is already
         * there changes nothing.
         */
        private final HashSet<String> keys = new HashSet<String>();

        public synchronized void addPending(long roomId, long networkId) {
            keys.add(roomId + "_" + networkId);
        }

        /**
         * Returns true only when the pair was present.
         */
        public synchronized boolean removePending(long roomId, long networkId) {
            return keys.remove(roomId + "_" + networkId);
        }

        /**
         * All three methods lock the same object, so a check never sees a half-made change from
         * another thread.
         */
        public synchronized boolean isPending(long roomId, long networkId) {
            return keys.contains(roomId + "_" + networkId);
        }
    }

    /**
     * Protected, so new instances come only from getInstance or from a subclass.
     */
    protected WelvorixLogic() {
    }

    /**
     * The event handler's context wins when a handler is set. The fallback is
     * BaseApplication.instance, so callers below still check the result for null.
     */
    public Context getContext() {
        if (eventHandler != null) {
            return eventHandler.getContext();
        }
        return BaseApplication.instance;
    }

    // ---------------------------------------------------------------------------------------
    // link
    // ---------------------------------------------------------------------------------------

    /**
     * A link to a server the server list no longer holds is made again, to another server.
     */
    @Override
    public synchronized void connect(String localIp, String peerId) {
        // getAndSet reads and clears the flag in one step, so one request to reconnect closes the
        // old link exactly once, even when connect runs again.
        if (reconnectRequested.getAndSet(false)) {
            close();
        }
        // The superclass does the connecting in both cases; the only difference is whether the old
        // link was closed first.
        super.connect(localIp, peerId);
    }

    @Override
    public synchronized void open(String localIp, String peerId) {
        // The instanceof test is also false when welvorixNative is null, so fileHandler is then
        // left as it was.
        if (AppUtils.welvorixNative instanceof PlatformWrapper) {
            fileHandler = (PlatformWrapper) AppUtils.welvorixNative;
        }
        // The engine reports success through welvorixHandle: a nonzero value after super.open
        // means the link is open, and only then are the state and the timer set up.
        super.open(localIp, peerId);
        if (welvorixHandle != 0L) {
            // The error flags and UDP health values from an earlier session are cleared here.
            // Without this, a new link would start out already marked as failed or timed out.
            socketError.set(false);
            socketErrorHandled = false;
            udpTimedOut.set(false);
            // lastTimeoutCheck is set to now, so UdpTimeoutTask measures silence from the moment
            // of open and not from the last session.
            lastTimeoutCheck.set(System.currentTimeMillis());
            reconnectRequested.set(false);
            // A daemon timer named FileClose; close cancels it, so each open link has its own
            // timer.
            fileCloseTimer = new Timer("FileClose", true);
            // The first tick comes after 1000 ms and then one comes every 1000 ms. Each tick hands
            // both tasks to post() instead of running them on the timer thread.
            fileCloseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The tasks get this instance, so they can read timedIds and the UDP fields.
                    post(new FileCloseTask(WelvorixLogic.this));
                    post(new UdpTimeoutTask(WelvorixLogic.this));
                }
            }, 1000L, 1000L);
        }
    }

    @Override
    public synchronized void close() {
        // The timer is cancelled before the engine closes, so no more ticks queue tasks against a
        // closing link.
        if (fileCloseTimer != null) {
            fileCloseTimer.cancel();
            fileCloseTimer = null;
        }
        // The superclass closes the engine link; the shown code then treats welvorixHandle as 0
        // for a closed link.
        super.close();
        // Every file handle that readFilePart opened is released, because no peer can ask for more
        // parts once the link is down.
        closeFiles();
    }

    /**
     * The app went to the background: the link is closed. The next screen that resumes connects
     * it again.
     */
    public void pause() {
        // The link stays open while a call is going on (callLogic set) or while the active flag is
        // set; only otherwise does pause close it.
        if (callLogic != null || active) {
            return;
        }
        close();
    }

    /**
     * Unlike pause, stop closes the link even during a call.
     */
    public void stop() {
        close();
    }

    /**
     * Forgets everything the link learned in this session: rooms, networks, searches and the
     * posts waiting for completion.
     */
    public void reset() {
        // The link is closed first, so no engine event can add to the state while it is being
        // cleared.
        close();
        roomLogic = null;
        callLogic = null;
        castRoomId = 0L;
        // The lists are changed under their own lock because other threads read and change them
        // while holding that same lock.
        synchronized (arrivedRoomIds) {
            arrivedRoomIds.clear();
        }
        latestArrivedRoomId = 0L;
        synchronized (sendNetworkIds) {
            sendNetworkIds.clear();
        }
        // roomLogic is already null at this point, so any network the search found is left, as
        // long as networks knows about it.
        resetSearchState();
        completionLogic.clear();
        synchronized (completionTimestamps) {
            completionTimestamps.clear();
        }
        synchronized (sendingFileTasks) {
            sendingFileTasks.clear();
        }
        // Clearing active lets a later pause close the link again.
        active = false;
    }

    /**
     * Ends the user's session on the link: the link is closed and reset and its peer forgotten.
     */
    public void clearSession() {
        // reset already closes the link; forgetting peerId and localIp as well means no later
        // connect can reuse the old identity.
        reset();
        peerId = null;
        localIp = null;
        // A phone-number check that was put off is dropped along with the session.
        pendingPhoneNumberCheck = false;
    }

    /**
     * Stores whether this user's session is open, so a later start knows how it was left.
     */
    public void saveLoginState() {
        // With no context, nothing is stored at all.
        Context context = getContext();
        if (context == null) {
            return;
        }
        // logged_in is true only while a peer id is known and the engine handle is open; server
        // holds the host and port joined by a colon.
        context.getSharedPreferences("welvorix_session", Context.MODE_PRIVATE).edit()
                .putLong("user_id", MainUserData.getInstance().userId)
                .putBoolean("logged_in", peerId != null && welvorixHandle != 0L)
                .putString("server", serverHost + ":" + serverPort)
                .apply();
    }

    /**
     * A screen that waited for a version check goes away: a reconnect asked for by the server
     * list is dropped with it.
     */
    public void cancelVersionCheck() {
        // Clearing the flag here stops the next connect from closing a link just because the
        // server list asked for that while the screen waited.
        VersionCheckListenerManager.versionListener = null;
        reconnectRequested.set(false);
    }

    /**
     * The server's time as the engine knows it, or this device's time while the link is closed.
     */
    public long getServerTime() {
        // The handle is read once, so the check and the native call use the same value even if
        // close runs on another thread.
        long handle = welvorixHandle;
        if (handle != 0L) {
            long time = AppUtils.welvorixNative.getServerCurrentTimeWelvorix(handle);
            // A time of 0 or less means the engine has no server time yet, so the device clock is
            // used instead.
            if (time > 0L) {
                return time;
            }
        }
        return System.currentTimeMillis();
    }

    // ---------------------------------------------------------------------------------------
    // rooms and networks
    // ---------------------------------------------------------------------------------------

    /**
     * Enters a room's network to talk in it. A network entered for a room that is not open now is
     * left again when its post is complete.
     */
    public void openRoom(long networkId, boolean force, boolean cluster) {
        // Any network that is not the open room's, including every network when no room is open,
        // is marked send-only so that completePost leaves it again.
        RoomLogic room = roomLogic;
        if (room == null || room.getNetworkRoomId() != networkId) {
            synchronized (sendNetworkIds) {
                sendNetworkIds.add(networkId);
            }
        }
        // Relay is always false here; only refreshRoom passes a relay flag.
        enterNetwork(networkId, force, cluster, false);
    }

    /**
     * Leaves a room's network, unless it is kept for the room that is open now.
     */
    public void leaveRoom(boolean keepNetwork, long networkId, long peerUserId) {
        // The network is taken out of the send-only set first, so a later completePost will not
        // try to leave it a second time.
        synchronized (sendNetworkIds) {
            sendNetworkIds.remove(networkId);
        }
        RoomLogic room = roomLogic;
        // keepNetwork only has an effect for the open room's network; any other network is left
        // even when keepNetwork is true.
        if (keepNetwork && room != null && room.getNetworkRoomId() == networkId) {
            return;
        }
        exitNetwork(networkId);
    }

    public void leaveNetwork(long networkId, boolean keepNetwork) {
        // A shorthand for leaveRoom with no peer user (0).
        leaveRoom(keepNetwork, networkId, 0L);
    }

    /**
     * A room was created or changed on the server: its network is entered.
     */
    public void refreshRoom(long networkId, boolean force, boolean cluster, boolean relay) {
        // Unlike openRoom, this does not mark the network as send-only, so completePost never
        // leaves it.
        enterNetwork(networkId, force, cluster, relay);
    }

    /**
     * The search walks the main networks now.
     */
    public void onEnterMainNetwork() {
        // waitingResponse is set even when no search logic exists; the searching flag is set only
        // when one does.
        waitingResponse.set(true);
        if (searchPublicRoomLogic != null) {
            searchPublicRoomLogic.searching = true;
        }
    }

    /**
     * Ends a public room search completely, including the network it found.
     */
    public void resetSearchState() {
        // The id is saved before stopSearching, and searchNetworkId is then set to 0, so the found
        // network can still be left afterwards.
        long networkId = searchNetworkId;
        stopSearching();
        searchNetworkId = 0L;
        if (networkId > 0L) {
            // The network is left only when networks knows about it and it is not the network of
            // the room that is open now.
            NetworkInfo info = networks.get(networkId);
            RoomLogic room = roomLogic;
            if (info != null && (room == null || room.getNetworkRoomId() != networkId)) {
                exitNetwork(networkId);
            }
        }
        if (searchPublicRoomLogic != null) {
            searchPublicRoomLogic.searching = false;
        }
    }

    /**
     * Creates a network for a new room; the listener gets its id, or a reset when the engine does
     * not answer in time.
     */
    public void requestNetId(String name, ResetListener listener) {
        // The room name is the network's label; isPrivate is false, while createPrivateNetwork
        // passes true with its key.
        createNetwork(name, false, listener);
    }

    public void createPrivateNetwork(String key, ResetListener listener) {
        createNetwork(key, true, listener);
    }

    /**
     * Creates the network after a wait, for a creation the server asked to repeat later.
     */
    public void waitThen(long waitTime, final ResetListener listener) {
        // Each call makes its own daemon timer. A negative wait is raised to 0 because
        // Timer.schedule rejects a negative delay.
        new Timer("WaitThen", true).schedule(new TimerTask() {
            @Override
            public void run() {
                // The repeated creation is labelled with the current user's id, not with the name
                // of the first request.
                requestNetId(String.valueOf(MainUserData.getInstance().userId), listener);
            }
        }, Math.max(0L, waitTime));
    }

    /**
     * Synchronized, so only one creation sets up its listener and timer at a time. A new creation
     * cancels the previous timer and overwrites networkCreatedListener, so only the latest
     * listener gets an answer.
     */
    private synchronized void createNetwork(String label, boolean isPrivate, final ResetListener listener) {
        long handle = welvorixHandle;
        // With no engine handle, the creation fails at once through onReset, and no timer is
        // started.
        if (handle == 0L) {
            listener.onReset();
            return;
        }
        if (networkCreateTimer != null) {
            networkCreateTimer.cancel();
        }
        resetListener = listener;
        networkCreatedListener = new app.core.callback.NetworkCreatedListener() {
            @Override
            public void onNetworkCreated(long networkId) {
                // Compared by identity, so the callback of an older creation never clears the
                // listener of a newer one.
                if (resetListener == listener) {
                    resetListener = null;
                }
                listener.onTime(networkId);
            }
        };
        networkCreateTimer = new Timer("NetworkCreate", true);
        // If no network arrives within NETWORK_CREATE_TIMEOUT (10000 ms), ConnectionTimeoutTask
        // runs.
        networkCreateTimer.schedule(new ConnectionTimeoutTask(this), NETWORK_CREATE_TIMEOUT);
        // The native request goes out last, so an answer that comes back at once finds the
        // listener and the timer already in place.
        AppUtils.welvorixNative.createNetworkWelvorix(handle, label, isPrivate);
    }

    // ---------------------------------------------------------------------------------------
    // posts
    // ---------------------------------------------------------------------------------------

    /**
     * Registers a post of any type with the server, stores it and hands it to the listener, which
     * sends it to the room's peers. A failed registration reaches onResumed, an error onBegin.
     */
    public void sendPacket(long roomId, int postType, String content, int textSize, boolean masked, long deleteTimer,
                           int deleteType, long sourceUserId, String sourceUserName, long pendingPostAt,
                           boolean retry, final ChatListener listener) {
        // A network id of -1 keeps net_id out of the request; the retry flag plays no part in this
        // path.
        registerPost(roomId, -1L, postType, content, textSize, masked, deleteTimer, deleteType, sourceUserId,
                sourceUserName, pendingPostAt, listener);
    }

    private void registerPost(final long roomId, final long networkId, final int postType, final String content,
                              final int textSize, final boolean masked, final long deleteTimer,
                              final int deleteType, final long sourceUserId, final String sourceUserName,
                              final long pendingPostAt, final ChatListener listener) {
        PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String response) throws Exception {
                // The body is URL-decoded before it is parsed. The "ret" object carries the
                // result, and a nonzero flag means the server refused the post.
                JSONObject json = new JSONObject(URLDecoder.decode(response, "UTF-8"));
                ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
                if (result.getFlag() != 0) {
                    if (Log.isEnabled()) Log.log("WelvorixLogic", "registerPost error_code:" + result.getError_code());
                    // Every refusal is passed to the version handler first, which may act on
                    // version-related error codes.
                    VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
                    // Only PacketSender listeners carry the NG word. It is set before onResumed,
                    // so failed() reports onSendNgWord instead of a plain failure.
                    if (result.getError_code() == ERROR_NG_WORD && listener instanceof PacketSender) {
                        ((PacketSender) listener).ngWord = result.getMessage();
                    }
                    listener.onResumed();
                    return;
                }
                // The server's post_id becomes the post's id. post_at is optional, and without it
                // the current server time is used.
                JSONObject data = json.getJSONObject("data");
                MainUserData user = MainUserData.getInstance();
                ChatLogData chatLog = ChatLogData.create(roomId, data.getInt("post_id"), postType, user.userId,
                        user.name, data.optLong("post_at", getServerTime()), content, textSize, deleteTimer,
                        deleteType, sourceUserName, sourceUserId, masked);
                // The post is stored and shown before the listener sends it, so the local log
                // already holds it when peers answer.
                storePost(chatLog, pendingPostAt);
                listener.onChatLog(chatLog, -1L, -1L);
            }

            @Override
            public void onFailure(Exception e) {
                // A network failure reaches onBegin, while a refusal reaches onResumed;
                // PacketSender treats both as failed().
                e.printStackTrace();
                listener.onBegin();
            }
        });
        // Without a request object, nothing is sent and the listener fails at once.
        if (request == null) {
            listener.onBegin();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", MainUserData.getInstance().userId);
            params.put("room_id", roomId);
            // Only a positive network id is sent, so sendPacket's -1 leaves net_id out.
            if (networkId > 0L) {
                params.put("net_id", networkId);
            }
            params.put("post_type", postType);
            params.put("post_data", content);
            params.put("text_size", textSize);
            params.put("mask", masked ? 1 : 0);
            params.put("dr_time", deleteTimer);
            params.put("dr_type", deleteType);
            // The original sender is sent only when both its id and its name are present.
            if (sourceUserId > 0L && sourceUserName != null) {
                params.put("source_id", sourceUserId);
                params.put("source_name", sourceUserName);
            }
            params.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(params);
        } catch (JSONException e) {
            // Putting plain values into a new JSONObject is not expected to fail, so any failure
            // is rethrown as unchecked.
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.POST_ENDPOINT, params.toString());
    }

    /**
     * A post sent from its open room for the first time waits there as a row of its own, under the
     * time it was sent (postAt), until the server has registered it; the room tick sends a failed
     * one again. An image's data is kept under the name its content gives ("<user>_<postAt>").
     */
    private void keepWaiting(long roomId, long postAt, int postType, String content, int textSize, boolean masked,
                             long deleteTimer, int deleteType, byte[] imageData) {
        // A waiting row is added only when the post's room is open and has a listener; otherwise
        // the post just waits for the server.
        RoomLogic room = roomLogic;
        if (room == null || room.getRoomId() != roomId || room.roomListener == null) {
            return;
        }
        MainUserData user = MainUserData.getInstance();
        // POST_ID_BEFORE_SEND marks the row as not yet registered; it has no forwarded source.
        room.roomListener.onChatLogAdded(ChatLogData.create(roomId, ChatLogData.POST_ID_BEFORE_SEND, postType,
                user.userId, user.name, postAt, content, textSize, deleteTimer, deleteType, null, 0L, masked));
        if (imageData != null) {
            // For user 42 and postAt 1000, the name is "42_1000", the same name sendImage writes
            // into the image post's content.
            room.roomListener.saveTimeData(roomId, user.userId + "_" + postAt, imageData);
        }
    }

    /**
     * Keeps the sent post in the chat log store in place of its waiting row, and shows it in its
     * room when that room is open: the waiting row there gets the post's id.
     */
    private void storePost(ChatLogData chatLog, long pendingPostAt) {
        // With no context, the post is not stored but can still be shown in its open room.
        Context context = getContext();
        if (context != null) {
            SqliteWrapper store = SqliteWrapper.getInstance();
            // postMessage always passes its postAt here, so even a first text send removes its own
            // waiting row. A stamp sent for the first time arrives with 0 and only adds a row.
            if (pendingPostAt > 0L) {
                store.deleteUnsentChatLog(context, chatLog.getRoomId(), pendingPostAt);
            }
            store.addChatData(context, chatLog);
        }
        RoomLogic room = roomLogic;
        if (room != null && room.getRoomId() == chatLog.getRoomId()) {
            // The open room's log gets the post as well as the database, so the screen does not
            // need to reload it.
            room.addChatLog(chatLog);
            RoomListener listener = room.roomListener;
            if (listener != null) {
                // showStamp turns the waiting row at pendingPostAt into this post; with no waiting
                // row, the post is added as a new row.
                if (pendingPostAt > 0L) {
                    listener.showStamp(chatLog, pendingPostAt);
                } else {
                    listener.onChatLogAdded(chatLog);
                }
            }
        }
    }

    /**
     * A send listener that hands the registered post to one native packet kind and then reports
     * the send to the multi-send and share logic.
     */
    private abstract class PacketSender implements ChatListener {
        /**
         * The room and network the post goes to; the pair is the key in pendingMessages.
         */
        final long roomId;
        final long networkId;
        /**
         * Told onFinish after a successful send and onPrepared after a failure; either may be
         * null.
         */
        final PrepareListener prepareListener;
        /**
         * The time of the waiting row this post replaces, or 0 when there is none; room listeners
         * use it to find the row on failure.
         */
        final long pendingPostAt;
        /**
         * When true, a successful send calls resent, so the room can retry its next failed post.
         */
        final boolean retry;
        /** Set when the server refused the post for this NG word. */
        String ngWord;

        /** A send of the post waiting under pendingPostAt (0: none) is a retry. */
        PacketSender(long roomId, long networkId, long pendingPostAt, PrepareListener prepareListener) {
            // Retry comes from the waiting time: pendingPostAt 1500 gives true, and 0 gives false.
            this(roomId, networkId, pendingPostAt, pendingPostAt > 0L, prepareListener);
        }

        /**
         * postMessage uses this form because its pendingPostAt is always positive, and the first
         * form would mark every send as a retry.
         */
        PacketSender(long roomId, long networkId, long pendingPostAt, boolean retry, PrepareListener prepareListener) {
            this.roomId = roomId;
            this.networkId = networkId;
            this.pendingPostAt = pendingPostAt;
            this.retry = retry;
            this.prepareListener = prepareListener;
            // The pair is marked pending as soon as the listener is built, which is before the
            // server request starts.
            pendingMessages.addPending(roomId, networkId);
        }

        /**
         * Implemented by each post kind to pass the chat log's JSON to its own native packet call.
         */
        abstract void send(long handle, ChatLogData chatLog);

        @Override
        public void onChatLog(final ChatLogData chatLog, long postId, long guestId) {
            // The send and all the bookkeeping run in one task handed to post(), not in the HTTP
            // callback.
            post(new Runnable() {
                @Override
                public void run() {
                    // With the link closed the native send is skipped, and an exception from send
                    // is only printed; either way the bookkeeping below still runs.
                    long handle = welvorixHandle;
                    try {
                        if (handle != 0L) {
                            send(handle, chatLog);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pendingMessages.removePending(roomId, networkId);
                    // The post is recorded for send completion under its room and server id.
                    completionLogic.addSendData(roomId, chatLog.getPostId());
                    // Type 0 is a text post; type 3 is a stamp post, as in postStamp.
                    boolean text = chatLog.getPostType() == 0;
                    if (sendMessageLogic != null) {
                        sendMessageLogic.onChatLogPosted(chatLog);
                        if (text) {
                            sendMessageLogic.onTextSent(roomId, chatLog.getPostId());
                        } else if (chatLog.getPostType() == 3) {
                            sendMessageLogic.onStampSent(roomId, chatLog.getPostId());
                        }
                    }
                    if (shareLogic != null) {
                        shareLogic.onChatSent(chatLog);
                        if (text) {
                            shareLogic.onRoomSent(roomId, chatLog.getPostId());
                        }
                    }
                    // On success the prepare listener gets onFinish, while failed() gives it
                    // onPrepared.
                    if (prepareListener != null) {
                        prepareListener.onFinish();
                    }
                    // Only a send that reused a waiting row releases the room's retry.
                    if (retry) {
                        resent(roomId);
                    }
                }
            });
        }

        @Override
        public void onBegin() {
            // Both a failed request (onBegin) and a refusal (onResumed) end in failed().
            failed();
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onResumed() {
            failed();
        }

        /**
         * The pending mark is cleared first, then the prepare listener and the multi-send logic
         * are told. The room screen hears of the failure only when the failed post's room is open.
         */
        void failed() {
            pendingMessages.removePending(roomId, networkId);
            if (prepareListener != null) {
                prepareListener.onPrepared();
            }
            if (sendMessageLogic != null) {
                sendMessageLogic.onSendFailed(roomId);
            }
            RoomLogic room = roomLogic;
            if (room != null && room.getRoomId() == roomId && room.roomListener != null) {
                // ngWord is set only when the server answered with ERROR_NG_WORD.
                if (ngWord != null) {
                    room.roomListener.onSendNgWord(roomId, pendingPostAt, retry, ngWord);
                } else {
                    room.roomListener.onSendFailed(roomId, pendingPostAt, retry);
                }
            }
        }
    }

    /**
     * A text post; type 0 unless a caller needs another text kind.
     */
    public void postMessage(long roomId, int postType, String text, final long networkId, long pendingPostAt,
                            int textSize, boolean masked, long deleteTimer, int deleteType, long sourceUserId,
                            String sourceUserName, PrepareListener prepareListener) {
        // A resend reuses the time of its waiting row; a first send takes the server time, which
        // then also names its waiting row.
        long postAt = pendingPostAt > 0L ? pendingPostAt : getServerTime();
        if (pendingPostAt <= 0L) {
            // Only a first send adds a waiting row; a resend already has one.
            keepWaiting(roomId, postAt, postType, text, textSize, masked, deleteTimer, deleteType, null);
        }
        // postAt, not pendingPostAt, is passed on, so storePost replaces the waiting row on the
        // first send too. Retry stays true only for a real resend.
        registerPost(roomId, networkId, postType, text, textSize, masked, deleteTimer, deleteType, sourceUserId,
                sourceUserName, postAt, new PacketSender(roomId, networkId, postAt, pendingPostAt > 0L, prepareListener) {
                    @Override
                    void send(long handle, ChatLogData chatLog) {
                        // networkId is the caller's value captured when the post was made, not the
                        // value stored in the chat log.
                        AppUtils.welvorixNative.sendPacketTextWelvorix(handle, networkId, chatLog.toJSON().toString());
                    }
                });
    }

    /**
     * Forwards a text to a room as share does: the original sender and deletion settings come
     * with it.
     */
    public void sendText(long roomId, String text, long networkId, long pendingPostAt, int textSize, boolean masked,
                         long deleteTimer, int deleteType, long sourceUserId, String sourceUserName) {
        // Always type 0, with no prepare listener, so nobody is told when it finishes.
        postMessage(roomId, 0, text, networkId, pendingPostAt, textSize, masked, deleteTimer, deleteType,
                sourceUserId, sourceUserName, null);
    }

    /**
     * The caption of an image post, sent before the image; the listener goes on with the image.
     */
    public void sendText(long roomId, int postId, long pendingPostAt, String text, final FinishListener listener) {
        RoomLogic room = roomLogic;
        // When the room is not open the network id is -1, which keeps net_id out of the
        // registration.
        long networkId = room != null && room.getRoomId() == roomId ? room.getNetworkRoomId() : -1L;
        // The caption uses the default text size, no mask and no delete timer.
        postMessage(roomId, 0, text, networkId, pendingPostAt, RoomLogic.TEXT_SIZE.DEFAULT.getSize(), false, 0L, 0,
                0L, null, new PrepareListener() {
                    // Success and failure both call onFinish, so the image is sent whether or not
                    // the caption went out.
                    @Override
                    public void onPrepared() {
                        listener.onFinish();
                    }

                    @Override
                    public void onFinish() {
                        listener.onFinish();
                    }
                });
    }

    /**
     * A stamp post: the stamp id and its index in the stamp set.
     */
    public void postStamp(long roomId, long stampId, int index, final long networkId, long pendingPostAt,
                          long deleteTimer, int deleteType) {
        // For stamp 7 at index 2, the content is {"stamp_id":7,"index":2}.
        JSONObject content = new JSONObject();
        try {
            content.put("stamp_id", stampId);
            content.put("index", index);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Type 3. pendingPostAt is passed unchanged, so a first stamp (0) has no waiting row to
        // replace and is not a retry.
        registerPost(roomId, networkId, 3, content.toString(), RoomLogic.TEXT_SIZE.DEFAULT.getSize(), false,
                deleteTimer, deleteType, 0L, null, pendingPostAt, new PacketSender(roomId, networkId, pendingPostAt, null) {
                    @Override
                    void send(long handle, ChatLogData chatLog) {
                        AppUtils.welvorixNative.sendPacketStampWelvorix(handle, networkId, chatLog.toJSON().toString());
                    }
                });
    }

    /**
     * A location post.
     */
    public void sendLocation(long roomId, double latitude, double longitude, String name, float zoom,
                             final long networkId, long pendingPostAt, boolean masked, long deleteTimer,
                             int deleteType) {
        // A null name is stored as an empty string, so peers always find the key.
        JSONObject content = new JSONObject();
        try {
            content.put("name", name == null ? "" : name);
            content.put("latitude", latitude);
            content.put("longitude", longitude);
            // The float zoom is sent as a double value.
            content.put("zoom", (double) zoom);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Type 28, with the default text size.
        registerPost(roomId, networkId, 28, content.toString(), RoomLogic.TEXT_SIZE.DEFAULT.getSize(), masked,
                deleteTimer, deleteType, 0L, null, pendingPostAt, new PacketSender(roomId, networkId, pendingPostAt, null) {
                    @Override
                    void send(long handle, ChatLogData chatLog) {
                        AppUtils.welvorixNative.sendPacketLocationWelvorix(handle, networkId,
                                chatLog.toJSON().toString());
                    }
                });
    }

    /**
     * A contact post: a user's id, name and text (their self introduction, or a received file's
     * address).
     */
    public void sendUserProfile(long roomId, long userId, String userName, String text, final long networkId,
                                long pendingPostAt, boolean masked, long deleteTimer, int deleteType) {
        // A null name or text becomes an empty string.
        JSONObject content = new JSONObject();
        try {
            content.put("user_id", userId);
            content.put("name", userName == null ? "" : userName);
            content.put("text", text == null ? "" : text);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Type 32, with the default text size.
        registerPost(roomId, networkId, 32, content.toString(), RoomLogic.TEXT_SIZE.DEFAULT.getSize(), masked,
                deleteTimer, deleteType, 0L, null, pendingPostAt, new PacketSender(roomId, networkId, pendingPostAt, null) {
                    @Override
                    void send(long handle, ChatLogData chatLog) {
                        AppUtils.welvorixNative.sendPacketContactWelvorix(handle, networkId,
                                chatLog.toJSON().toString());
                    }
                });
    }

    /**
     * An image post: the post is registered, then the image goes to the peers in parts
     * (SendImageTask) and is kept for completion.
     */
    public void postImage(long roomId, byte[] imageData, long networkId, PrepareListener listener,
                          long pendingPostAt, long deleteTimer, int deleteType) {
        // Sends an image with no forwarded source.
        sendImage(roomId, imageData, networkId, listener, pendingPostAt, deleteTimer, deleteType, 0L, null);
    }

    public void sendImage(long roomId, byte[] imageData, long networkId, PrepareListener listener, long pendingPostAt,
                          long deleteTimer, int deleteType, long sourceUserId, String sourceUserName) {
        // Marked pending here by hand, because ChatSendListener is not a PacketSender; the other
        // sendImage clears the mark.
        pendingMessages.addPending(roomId, networkId);
        long postAt = pendingPostAt > 0L ? pendingPostAt : getServerTime();
        // the image rows draw a waiting image from the kept copy this names; no dominant colour tint (-1)
        String content = "{\"name\":\"" + MainUserData.getInstance().userId + "_" + postAt + "\",\"index\":-1}";
        // Only a first send adds the waiting row and keeps the image data under the name written
        // in the content.
        if (pendingPostAt <= 0L) {
            keepWaiting(roomId, postAt, POST_TYPE_IMAGE, content, RoomLogic.TEXT_SIZE.DEFAULT.getSize(), false,
                    deleteTimer, deleteType, imageData);
        }
        // The same postAt goes to registration so storePost replaces the waiting row; retry is
        // true only when a waiting row was given.
        registerPost(roomId, networkId, POST_TYPE_IMAGE, content, RoomLogic.TEXT_SIZE.DEFAULT.getSize(), false,
                deleteTimer, deleteType, sourceUserId, sourceUserName, postAt,
                new ChatSendListener(this, roomId, imageData, networkId, listener, postAt, pendingPostAt > 0));
    }

    /**
     * Sends the image of a registered post: its data is kept for completion, then sent in parts.
     */
    public void sendImage(byte[] imageData, long networkId, PrepareListener listener, long retryId, boolean retry,
                          ChatLogData chatLog) {
        // The pending mark is keyed by the chat log's room and the given network, the same pair
        // that was marked.
        pendingMessages.removePending(chatLog.getRoomId(), networkId);
        // The image is written before SendImageTask is queued, so completion has the data even if
        // the parts do not all arrive.
        CompletionLogic.writeData(chatLog.getRoomId(), chatLog.getPostId(), CompletionLogic.DATA_IMAGE, imageData);
        // The task gets the current user's id along with the data and the network to send to.
        post(new SendImageTask(this, chatLog, listener, imageData, MainUserData.getInstance().userId, networkId));
        if (retry) {
            resent(chatLog.getRoomId());
        }
    }

    /** The room tick's resend of a failed post went out: the room's next failed post may go. */
    private void resent(long roomId) {
        // Only the open room has a retry to release; for any other room nothing changes.
        RoomLogic room = roomLogic;
        if (room != null && room.getRoomId() == roomId) {
            room.retrySending = false;
        }
    }

    /**
     * An image that answers a post goes after an optional caption. The room screen offers no
     * caption prompt, so the image goes without one.
     */
    public void sendImageToRoom(int captionType, long networkId, long roomId, int postId, byte[] imageData,
                                SubmitListener captionListener) {
        // captionListener is cancelled at once, and no image goes out from this method.
        captionListener.onCancelled();
    }

    /**
     * A file post. The file is registered, moved to its post's path and announced to the peers,
     * who fetch it in parts.
     */
    public void postRoomMessage(long roomId, String fileName, String fileSize, String filePath, long networkId,
                                PrepareListener listener, long pendingPostAt, long deleteTimer, int deleteType,
                                byte[] data) {
        // The name, size and path are passed to postFile as given, along with the listener and the
        // timing settings.
        postFile(roomId, fileName, fileSize, filePath, networkId, listener, pendingPostAt, deleteTimer, deleteType);
    }

    /**
     * The file prepared by the multi-send screen goes to one of its rooms.
     */
    public void postFile(long roomId, long fileSize, int fileType, long networkId, long pendingPostAt,
                         long deleteTimer, int deleteType) {
        // The file type and size become the name and size strings. There is no path and no
        // listener, so nothing is read or moved.
        postFile(roomId, String.valueOf(fileType), String.valueOf(fileSize), null, networkId, null, pendingPostAt,
                deleteTimer, deleteType);
    }

    private void postFile(final long roomId, final String fileName, String fileSize, final String filePath,
                          final long networkId, final PrepareListener listener, long pendingPostAt,
                          long deleteTimer, int deleteType) {
        // A null name becomes "" and a null size becomes "0".
        JSONObject content = new JSONObject();
        try {
            content.put("name", fileName == null ? "" : fileName);
            content.put("size", fileSize == null ? "0" : fileSize);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Taken from the device clock before registration. For user 42 and fileId 1700, the post's
        // file path key is "42_1700", and FileMoveSendTask gets the same id.
        final long fileId = System.currentTimeMillis();
        // The caller's listener is the prepare listener, so a failure reaches its onPrepared.
        registerPost(roomId, networkId, POST_TYPE_FILE, content.toString(), RoomLogic.TEXT_SIZE.DEFAULT.getSize(),
                false, deleteTimer, deleteType, 0L, null, pendingPostAt, new PacketSender(roomId, networkId, pendingPostAt, listener) {
                    @Override
                    public void onChatLog(ChatLogData chatLog, long postId, long guestId) {
                        // This override replaces the queued send of PacketSender: the pending mark
                        // is cleared here, and completion and the share logic are not told by this
                        // path.
                        pendingMessages.removePending(roomId, networkId);
                        if (filePath != null) {
                            // the peers that ask for the file are served it from its post's path (onPostedFileRequest)
                            CompletionLogic.writeData(roomId, chatLog.getPostId(), CompletionLogic.DATA_FILE, readFile(filePath));
                            // The file is read for completion before it is moved, since the read
                            // uses the original path.
                            String key = String.format("%s_%s", MainUserData.getInstance().userId, fileId);
                            String temp = CommonVariable.getInstance().getTimePath(roomId, key);
                            // After the move the file no longer sits at filePath; it is now under
                            // the room's time path for this key.
                            PlatformWrapper.fileMove(filePath, temp);
                        }
                        // The task is queued even without a path, as for the multi-send screen's
                        // file.
                        post(new FileMoveSendTask(WelvorixLogic.this, chatLog, fileId, fileName, networkId, listener));
                        if (sendMessageLogic != null) {
                            sendMessageLogic.onFileSent(roomId, chatLog.getPostId());
                        }
                        if (retry) {
                            resent(roomId);
                        }
                    }

                    // Never called, because onChatLog above does not call it.
                    @Override
                    void send(long handle, ChatLogData chatLog) {
                    }
                });
    }

    /**
     * The post is sent: a network entered only for it is left again.
     */
    public void completePost(long postId, long roomId) {
        // The labelled block lets each failed lookup (no context, no room, an id that is not a
        // number) skip to the end.
        Context context = getContext();
        DetailRoomNetwork:
        {
            if (context == null) {
                break DetailRoomNetwork;
            }
            com.veldevo.welvorix.core.DetailRoomData room = SqliteWrapper.getInstance().getDetailRoomData(context,
                    roomId);
            if (room == null) {
                break DetailRoomNetwork;
            }
            long networkId;
            try {
                // The room's id text holds its network id; text that is not a number leaves
                // everything as it was.
                networkId = Long.parseLong(room.getIdText());
            } catch (NumberFormatException e) {
                break DetailRoomNetwork;
            }
            boolean sendOnly;
            synchronized (sendNetworkIds) {
                // The network is removed from the send-only set even if it is not left below, so a
                // later completePost will not leave it.
                sendOnly = sendNetworkIds.remove(networkId);
            }
            RoomLogic current = roomLogic;
            // The network is left only when it was entered to send, it is not the open room's
            // network, and no other send to this room and network is still pending.
            if (sendOnly && (current == null || current.getNetworkRoomId() != networkId)
                    && !pendingMessages.isPending(roomId, networkId)) {
                exitNetwork(networkId);
            }
        }
    }

    /**
     * A send to a room that was left before it ended is done again when the room is open once
     * more: its network is entered again so completion can serve the peers.
     */
    public void retryRoomSend(long networkId, long roomId) {
        // When the room is open, this returns without doing anything.
        RoomLogic room = roomLogic;
        if (room != null && room.getRoomId() == roomId) {
            return;
        }
        // force is true here, and there is no cluster or relay.
        enterNetwork(networkId, true, false, false);
        // Completion is asked to send the room's data again on the network that was just entered.
        completionLogic.retrySendData(roomId, networkId);
    }

    /**
     * Tells the peers of the original room that one of its posts was forwarded.
     */
    public void transferPost(final long roomId, final int postId, final long postBy, final String postUserName,
                             final ChatLogListener listener) {
        // The database reads and the native send run in a task given to post().
        post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                ChatLogData chatLog = context == null ? null
                        : SqliteWrapper.getInstance().getChatLog(context, roomId, postId);
                long handle = welvorixHandle;
                com.veldevo.welvorix.core.DetailRoomData room = context == null ? null
                        : SqliteWrapper.getInstance().getDetailRoomData(context, roomId);
                // A missing post, a closed link or an unknown room all end in onClear, and nothing
                // is sent.
                if (chatLog == null || handle == 0L || room == null) {
                    listener.onClear();
                    return;
                }
                // A source that is already set is kept; postBy is used only when there is none
                // yet.
                if (chatLog.getSourceUserId() <= 0L && postBy > 0L) {
                    chatLog.setSourceUserId(postBy);
                    chatLog.setSourceUserName(postUserName);
                }
                try {
                    // The parse of the network id is inside the try, so an id that is not a number
                    // also ends in onClear.
                    AppUtils.welvorixNative.sendPacketTransferWelvorix(handle, Long.parseLong(room.getIdText()),
                            chatLog.toJSON().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onClear();
                    return;
                }
                // onChatAdded gets the log, including a source that was filled in above.
                listener.onChatAdded(chatLog);
            }
        });
    }

    /**
     * Asks a user's peers for the posts of a room that this device does not have.
     */
    public void requestPosts(long userId, long roomId, ArrayList<Integer> postIds, boolean force,
                             ResetListener listener) {
        long handle = welvorixHandle;
        // A closed link or an empty id list is reported through onReset, if a listener was given.
        if (handle == 0L || postIds.isEmpty()) {
            if (listener != null) {
                listener.onReset();
            }
            return;
        }
        // The network comes from networkOfRoom, and -1 there means the room has no known network.
        long networkId = networkOfRoom(roomId);
        if (networkId <= 0L) {
            if (listener != null) {
                listener.onReset();
            }
            return;
        }
        // The ids are registered with completion before the query goes out, so answers that arrive
        // quickly find them.
        completionLogic.addReceivePostIds(roomId, networkId, postIds);
        AppUtils.welvorixNative.sendQueryChatLogRequestWelvorix(handle, networkId, roomId, AppUtils.toIntArray(postIds));
        if (listener != null) {
            // onTime means only that the query was sent, with the network it went to; it does not
            // mean an answer came back.
            listener.onTime(networkId);
        }
    }

    /**
     * Asks the owner's peers for the image of a post, or for its thumbnail.
     */
    public void requestPost(long ownerId, long roomId, int postId, int imageType) {
        // With no link or no network, nothing is sent and the caller is not told.
        long handle = welvorixHandle;
        long networkId = networkOfRoom(roomId);
        if (handle != 0L && networkId > 0L) {
            AppUtils.welvorixNative.sendQueryPostedImageCheckWelvorix(handle, networkId, roomId, postId, imageType);
        }
    }

    public void requestThumbnail(long ownerId, long roomId, int postId, int imageType) {
        long handle = welvorixHandle;
        long networkId = networkOfRoom(roomId);
        // Same checks as requestPost, but this asks for the thumbnail of a posted file.
        if (handle != 0L && networkId > 0L) {
            AppUtils.welvorixNative.sendQueryPostedFileThumbnailCheckWelvorix(handle, networkId, roomId, postId,
                    imageType);
        }
    }

    /**
     * The network id a room talks in: the open room's, or the one stored with the room.
     */
    public long networkOfRoom(long roomId) {
        // For open room 5 on network 88, this returns 88. Otherwise a stored id text "88" gives
        // 88, and text that is not a number, a missing room or no context gives -1.
        RoomLogic room = roomLogic;
        if (room != null && room.getRoomId() == roomId) {
            return room.getNetworkRoomId();
        }
        Context context = getContext();
        if (context == null) {
            return -1L;
        }
        com.veldevo.welvorix.core.DetailRoomData data = SqliteWrapper.getInstance().getDetailRoomData(context, roomId);
        if (data == null) {
            return -1L;
        }
        try {
            return Long.parseLong(data.getIdText());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * The posts a room still waits for, kept with the room's receive completion.
     */
    public void updateCompletionPostIds(long roomId, HashSet<Integer> postIds) {
        RoomLogic room = roomLogic;
        if (room != null && room.getRoomId() == roomId && room.roomListener != null) {
            // The room listener gets a copy, so later changes the caller makes to postIds do not
            // reach it.
            room.roomListener.notifyCompletionState(new HashSet<Integer>(postIds), CompletionData.STATE.ENTERED);
        }
    }

    public void removeCompletionPostId(long roomId, int postId) {
        RoomLogic room = roomLogic;
        if (room != null && room.getRoomId() == roomId && room.roomListener != null) {
            // One received post is reported as a one-element set marked COMPLETED.
            HashSet<Integer> received = new HashSet<Integer>();
            received.add(postId);
            room.roomListener.notifyCompletionState(received, CompletionData.STATE.COMPLETED);
        }
    }

    /**
     * Sends one part of an image to a network. The part count goes with the first part only.
     */
    public static boolean sendImageData(WelvorixLogic logic, long roomId, int postId, int index, byte[] part,
                                        long networkId, RoomLogic.P2P_IMAGE_TYPE imageType, int quality, int mode,
                                        int totalSize) {
        // Static, so a task can send with whatever instance it holds. A closed link gives false;
        // otherwise the result is the native call's, which is stamped with the device clock.
        long handle = logic.welvorixHandle;
        if (handle == 0L) {
            return false;
        }
        return AppUtils.welvorixNative.sendPacketImageDataWelvorix(handle, networkId, postId, index, part, totalSize,
                imageType.getIndex(), roomId, mode, System.currentTimeMillis());
    }

    /**
     * Reads one part of a file that peers asked for. The file is kept open for the next parts
     * and closed by FileCloseTask once idle.
     */
    public byte[] readFilePart(int fileType, long fileId, int index, String path) {
        // Files are kept under their full path, so the same relative path always maps to one
        // handle.
        String fullPath = AppUtils.getBaseDir() + path;
        long file;
        // Under the lock, a path is opened only once and its handle is reused. A failed open
        // returns null and stores nothing.
        synchronized (timedIds) {
            TimedId timedId = timedIds.get(fullPath);
            if (timedId == null) {
                long opened = PlatformWrapper.fileOpen(fullPath);
                if (opened == 0L) {
                    return null;
                }
                timedId = new TimedId(opened);
                timedIds.put(fullPath, timedId);
            }
            // The handle is taken from touchId while the lock is still held.
            file = timedId.touchId();
        }
        // The size is read on every call. For a 45000-byte file, part 2 reads 5000 bytes from
        // 40000, and part 3 (60000) returns null.
        long size = PlatformWrapper.fileSize(fullPath);
        long position = (long) index * FILE_PART_SIZE;
        if (position >= size) {
            return null;
        }
        // The cast to int cannot overflow, because the length is at most FILE_PART_SIZE.
        return PlatformWrapper.fileReadNextBytes(file, position, (int) Math.min(FILE_PART_SIZE, size - position));
    }

    /**
     * A part of a file asked for is not here: the peers are told the file is gone.
     */
    public void onFilePartMissing(long roomId, int postId, long offset) {
        // Peers are told only when the link and the room's network are known, but the send data is
        // removed in any case.
        long handle = welvorixHandle;
        long networkId = networkOfRoom(roomId);
        if (handle != 0L && networkId > 0L) {
            AppUtils.welvorixNative.sendQueryFileDataNoneWelvorix(handle, networkId, roomId, postId);
        }
        completionLogic.removeSendFileData(roomId, postId, true);
    }

    private void closeFiles() {
        // Each handle is closed under the lock, and the map is then cleared, so readFilePart opens
        // the file again next time.
        synchronized (timedIds) {
            for (TimedId timedId : timedIds.values()) {
                PlatformWrapper.fileClose(timedId.id);
            }
            timedIds.clear();
        }
    }

    /**
     * Our video starts or stops going to a room's network; when it stops the peers are told.
     */
    public void setVideoSending(long networkId, boolean sending) {
        // Starting only adds the network. Stopping a network that is not in the set returns early,
        // so repeated stops send a single finish.
        synchronized (videoNetworkIds) {
            if (sending) {
                videoNetworkIds.add(networkId);
                return;
            }
            if (!videoNetworkIds.remove(networkId)) {
                return;
            }
        }
        long handle = welvorixHandle;
        if (handle != 0L && networkId > 0L) {
            // true marks a video finish; onAudioStopped sends false for audio. The native call is
            // made outside the lock.
            AppUtils.welvorixNative.sendPacketCastFinishWelvorix(handle, networkId, true);
        }
    }

    /**
     * Networks our video goes to now.
     */
    public final HashSet<Long> videoNetworkIds = new HashSet<Long>();

    /**
     * The microphone stopped: the cast of our audio ends for the peers of the open room.
     */
    public void onAudioStopped() {
        // The finish goes only to the open room's network, and only when the link and that network
        // are known.
        long handle = welvorixHandle;
        RoomLogic room = roomLogic;
        if (handle != 0L && room != null && room.getNetworkRoomId() > 0L) {
            AppUtils.welvorixNative.sendPacketCastFinishWelvorix(handle, room.getNetworkRoomId(), false);
        }
    }

    /**
     * Our vote went out: it counts at once in this device's tally of the room.
     */
    public void onVoteSent(long roomId, String data) {
        try {
            // ballots is a JSON string inside the data, so it is parsed twice. For example
            // {"ballots":"{\"7\":2}"} gives room votes 7 to 2.
            JSONObject ballots = new JSONObject(new JSONObject(data).getString("ballots"));
            synchronized (votes) {
                // A room's tally is created on the first vote. Entries for the same key replace
                // the earlier count.
                Map<Long, Integer> roomVotes = votes.get(roomId);
                if (roomVotes == null) {
                    roomVotes = new HashMap<Long, Integer>();
                    votes.put(roomId, roomVotes);
                }
                java.util.Iterator<String> keys = ballots.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    roomVotes.put(Long.parseLong(key), ballots.getInt(key));
                }
            }
        } catch (JSONException e) {
            // Data that is not valid JSON is only printed, and the tally keeps what it already
            // had.
            e.printStackTrace();
        }
    }

    /**
     * Looks for app users among the phone numbers of the contacts: their hashes go to the
     * engine, which answers with the users found.
     */
    public void runPhoneNumberCheck() {
        long handle = welvorixHandle;
        Context context = getContext();
        // When the link is not ready, the check is put off by setting pendingPhoneNumberCheck
        // instead of being run.
        if (handle == 0L || !isReady || context == null) {
            pendingPhoneNumberCheck = true;
            return;
        }
        android.database.Cursor cursor = null;
        JSONArray hashes = new JSONArray();
        // When the database cannot be opened, the check ends without being put off.
        net.sqlcipher.database.SQLiteDatabase database = SqliteWrapper.getInstance().openReadableDatabase(context);
        if (database == null) {
            return;
        }
        try {
            // Bound parameters leave out rows whose hash is the text "no_data" and rows stored for
            // other users. Deactivated rows are also left out, and DISTINCT removes duplicate
            // hashes.
            cursor = database.rawQuery("SELECT DISTINCT encrypted_phone_number FROM phone_number_table"
                    + " WHERE deactive = 0 AND encrypted_phone_number != ? AND as_whom = ?",
                    new String[]{"no_data", String.valueOf(MainUserData.getInstance().userId)});
            while (cursor != null && cursor.moveToNext()) {
                hashes.put(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // When there are no hashes, nothing is sent.
        if (hashes.length() > 0) {
            AppUtils.welvorixNative.sendPacketSearchPhoneNumberWelvorix(handle, hashes.toString());
        }
    }

    /**
     * The two room lists of a room list reply (invited rooms first, as the reply names them
     * data2 and data) go to the startup loader.
     */
    public static void applyReceivedArrays(WelvorixLogic logic, JSONArray invitedRooms, JSONArray rooms)
            throws JSONException {
        // With no startup loader, the lists are dropped.
        StartupDataLoader loader = logic.startupDataLoader;
        if (loader == null) {
            return;
        }
        // The loader takes the rooms first and the invited rooms second, the reverse of this
        // method's parameter order.
        StartupDataLoader.applyRoomLists(loader, rooms, invitedRooms, 0, null, null);
    }

    // ---------------------------------------------------------------------------------------
    // reports
    // ---------------------------------------------------------------------------------------

    /**
     * Uploads the picture that goes with a report; the listener gets its address.
     */
    public void sendReport(long murphyId, long reportId, long roomId, int castType, byte[] payload,
                           SubmitListener listener) {
        // An empty or missing picture is cancelled before anything is uploaded.
        if (payload == null || payload.length == 0) {
            listener.onCancelled();
            return;
        }
        // For room 55, report 3 and time 1000, the hashed text is "report_000000000055_3_1000";
        // the result of md5Hex, plus ".jpg", names the upload.
        String fileName = ImageManager.md5Hex(String.format("report_%012d_%d_%d", roomId, reportId,
                System.currentTimeMillis())) + ".jpg";
        // The listener is passed straight to uploadImage, which is what answers it.
        ImageManager.getInstance().uploadImage(murphyId, fileName, payload, listener);
    }

    /**
     * Tells the server where the picture of a report is; the listener runs when the server
     * answered, whatever it answered.
     */
    public void sendReport(long roomId, int castType, long murphyId, String imageUrl, final FinishListener listener) {
        // Refusals pass through the version handler, but the listener always gets onFinish.
        PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String response) throws Exception {
                JSONObject json = new JSONObject(URLDecoder.decode(response, "UTF-8"));
                ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
                if (result.getFlag() != 0) {
                    VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
                }
                listener.onFinish();
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                listener.onFinish();
            }
        });
        // Without a request object, the listener is still finished, so the caller does not wait
        // forever.
        if (request == null) {
            listener.onFinish();
            return;
        }
        // The parameters are the user, the room, murphyId and the picture address, plus the common
        // parameters.
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", MainUserData.getInstance().userId);
            params.put("room_id", roomId);
            params.put("murphy_id", murphyId);
            params.put("img_url", imageUrl);
            params.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.REPORT, params.toString());
    }

    // ---------------------------------------------------------------------------------------
    // short urls
    // ---------------------------------------------------------------------------------------

    /**
     * A chain of short url requests: one url per index up to count, collected in urls; the extra
     * listener gets them joined by new lines at the end.
     */
    public static class ShortUrlState implements ShortUrlListener {
        /**
         * The logic that the callback uses to ask for the next url.
         */
        public final WelvorixLogic logic;
        public final int index;
        /**
         * The chain stops once index reaches count.
         */
        public final int count;
        /**
         * One list is shared by the whole chain, and each answer adds to it.
         */
        public final List<String> urls;
        public final SubmitListener extra;
        /**
         * requestShortUrls always passes null here.
         */
        public final String longUrl;

        public ShortUrlState(WelvorixLogic logic, int index, int count, List<String> urls, SubmitListener extra,
                             String longUrl) {
            this.logic = logic;
            this.index = index;
            this.count = count;
            this.urls = urls;
            this.extra = extra;
            this.longUrl = longUrl;
        }

        /**
         * With no extra listener nothing happens. No urls means onCancelled; otherwise ["a","b"]
         * is delivered as "a\nb".
         */
        public void finish() {
            if (extra == null) {
                return;
            }
            if (urls.isEmpty()) {
                extra.onCancelled();
            } else {
                extra.onSubmit(android.text.TextUtils.join("\n", urls));
            }
        }
    }

    /**
     * Asks the server for the short url of index; the answer asks for the next one.
     */
    public void requestShortUrls(int index, int count, List<String> urls, SubmitListener extra) {
        // A fresh state is made for each link of the chain, carrying the same urls list and
        // listener.
        ShortUrlState state = new ShortUrlState(this, index, count, urls, extra, null);
        // For index 3 of count 3, the chain ends here and finish delivers the collected urls.
        if (index >= count) {
            state.finish();
            return;
        }
        // ShortUrlCallback gets the state, so its answer can ask for the next index.
        PostRequest request = RequestFactory.createPostRequest(new ShortUrlCallback(this, state));
        if (request == null) {
            // When the request cannot be made, the chain ends early with whatever urls it has
            // already collected.
            state.finish();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", MainUserData.getInstance().userId);
            // Only the index goes with the user id; the server picks the url itself.
            params.put("index", index);
            params.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.shortUrlEndpoint, params.toString());
    }
}
