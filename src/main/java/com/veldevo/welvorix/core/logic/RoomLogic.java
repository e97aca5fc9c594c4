/*
 * Holds the state of one room session and routes events between the link layer (LinkcastLogic,
 * WelvorixLogic and the native send calls), the server's HTTP API and the room window. Missing
 * posts collect in requestedPostIds and pendingPostIds, and read marks collect in pendingReads;
 * sendPendingRequests and flushPendingReads send them in batches on each tick. Cast state lives in
 * the volatile casting flags, which change only through setPopCastState, setCastState and
 * startHeroCast, so the window and the native video sending stay in step. Shared collections are
 * guarded by synchronized blocks on themselves, and exitRoom shuts the event executor down.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.RoomListener;
import app.chat.ChatEventHandler;
import app.core.base.shared.callback.FileTransferListener;
import app.core.logic.CompletionLogic;
import app.db.SqliteWrapper;
import app.media.capture.CameraAudioCapture;
import app.melvovia.FixedPoolExecutor;
import app.model.BinaryListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;
import app.stream.split.RequestFileInfo;
import app.stream.split.RequestImageInfo;
import app.util.AppUtils;
import app.welvorix.WorkerExecutor;
import app.welvorix.callback.CompletionTask;
import app.welvorix.callback.GuestJoinCallback;
import app.welvorix.callback.ImageLoadHandler;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.RefCountedHolder;
import app.welvorix.callback.RoomOperationCallback;
import app.welvorix.callback.RoomTaskRunnable;
import app.welvorix.callback.RoomTagsHandler;
import app.welvorix.callback.StampSendCallback;
import app.welvorix.callback.StartupDataLoader;
import app.welvorix.callback.WelvorixLogic;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.chatlog.Stamp;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import core.net.LinkcastLogic;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logic of one open room (or of a call, or of relaying posts in the background): entering
 * and leaving its network, the chat log kept on the device and completed from the peers, read
 * marks, the casts of the room and the requests to the server about the room. The screen is
 * reached through roomWindow, a RoomListener.
 */
public class RoomLogic implements RefCountedHolder, FileTransferListener
{
    /** ファイル投稿をグループルームでも許可するか (login and splash set it from the server) */
    public static boolean sendFileInGroupRoomEnabled = false;

    /** True while no room is open in front; data-none reports of peers are then ignored. */
    public static boolean suspended = false;

    /** The chat log completed from peers is at most this many posts back. */
    public static final int REQUEST_CHUNK = 30;

    /** A hero cast ends when no hero packet came for this long. */
    public static final long HERO_TIMEOUT = 10000L;

    /** A peer counts as casting while its packets came within this long. */
    public static final long PEER_TIMEOUT = 5000L;

    /** true: the logic of a call or of background relaying; false: the room screen. */
    public final boolean callMode;

    /**
     * Every getter reads roomData and treats null as no room, giving an id of -1 and empty texts.
     * setRoomData always sets currentRoom to the same object.
     */
    public RoomData roomData = null;
    public RoomData currentRoom = null;
    public RoomData pendingRoomData = null;
    /**
     * The room's stored detail from the window's database, loaded again whenever a window and a
     * room are both present. getClientPosition reads the member position from it.
     */
    public DetailRoomData displayState = null;

    /** The window of the room; roomListener is the same object, as the packet handlers name it. */
    public RoomListener roomWindow = null;
    public RoomListener roomListener = null;

    public StampDetailLogic stampDetailLogic = null;
    public StartupDataLoader clientStates = null;

    /**
     * volatile makes a change visible to other threads at once, including those that call the send
     * methods. casting combines video, voice and hero, and setCastState recomputes it.
     */
    public volatile boolean casting = false;
    public volatile boolean videoCasting = false;
    public volatile boolean voiceCasting = false;
    public volatile boolean heroCasting = false;
    /**
     * True while this user's cast is a pop cast; cancelCastRequest and onCastButtonReleased act
     * only when it is set.
     */
    public boolean popCasting = false;

    public boolean phoneCalling = false;
    public long lastRoomId = -1L;

    public Timer tickTimer = null;
    public int tickCount = 0;
    public int pendingCount = 0;
    public Timer castTimer = null;
    public Timer popCastTimer = null;

    public long checkedAt = 0L;
    public PopularityIncrement popularityIncrement = PopularityIncrement.FIRST;
    public long heroCastStartedAt = 0L;
    public long lastCastCheckAt = 0L;
    public long lastCastStartAt = 0L;
    public boolean retrySending = false;
    public int udpTimeoutCount = 0;
    public int entryCount = 0;
    public int restartIndex = 0;
    public int favoriteCount = 0;
    public int reservationCount = 0;

    public boolean acceptLowPriority = true;
    public long castNetworkId = 0L;

    public boolean transferPending = false;
    /**
     * Set while a stamp lookup is on its way, so a second tap does not send another one.
     */
    public boolean stampChecking = false;

    /** The image that the posted-image screen shows next. */
    public byte[] postedImageData = null;

    /** Keys "roomId_questionnaireId" of the answers sent and not yet echoed by the peers. */
    public final Set<String> pendingQuestionnaireKeys = Collections.synchronizedSet(new HashSet<String>());

    public final WorkerExecutor executor;
    public final FixedPoolExecutor eventExecutor;

    /** When another screen was started from the room; 0 while none is open. */
    public long externalActivityAt = 0L;
    /**
     * Set while an attachment screen (file, movie or map) is open. isAttachmentBusy also reports
     * an external screen that is open.
     */
    public boolean attachmentBusy = false;

    /** Peers whose packets arrived lately, and when: user id to time. */
    public final HashMap<Long, Long> activePeers = new HashMap<>();
    /**
     * Works like activePeers but for hero packets; isHeroActive and checkHeroTimeouts compare
     * these times with HERO_TIMEOUT.
     */
    public final HashMap<Long, Long> activeHeroes = new HashMap<>();

    /** Post ids asked for and not yet received. */
    public final LinkedHashSet<Integer> requestedPostIds = new LinkedHashSet<>();
    /**
     * Ids added since the last send. It is guarded by the lock of requestedPostIds, not by its
     * own, so both sets change together.
     */
    public final LinkedHashSet<Integer> pendingPostIds = new LinkedHashSet<>();
    /** Posts read on this device whose read packets are not sent yet. */
    public final ArrayList<ChatLogData> pendingReads = new ArrayList<>();
    /** Posts whose deletion time has come, to be removed from the window. */
    public final ArrayList<ChatLogData> deletionQueue = new ArrayList<>();
    /** Posts to relay to the peers of a network once one is connected: network id to items. */
    public final HashMap<Long, ArrayList<QueuedPost>> queuedPosts = new HashMap<>();
    /** File requests started from this room: "roomId_postId". */
    public final HashSet<String> fileRequests = new HashSet<>();
    /**
     * Download progress by post id; a post with no entry reads as 0.
     */
    public final HashMap<Integer, Float> fileProgress = new HashMap<>();

    public RoomLogic(boolean callMode)
    {
        this.callMode = callMode;
        // The factory's executor is kept only when it already is a FixedPoolExecutor. Otherwise,
        // or with no factory, a one-thread pool is made, so the cast below always succeeds and
        // both fields hold the same object.
        WorkerExecutor worker = AppUtils.executorFactory != null
                ? AppUtils.executorFactory.createExecutorService(1) : null;
        this.executor = worker instanceof FixedPoolExecutor ? worker : new FixedPoolExecutor(1);
        this.eventExecutor = (FixedPoolExecutor) this.executor;
    }

    //==================================================== enum / nested types

    /** 文字サイズ: the number sent with a text post. */
    public enum TEXT_SIZE
    {
        /**
         * Lookups go by size, not by ordinal, so these numbers must stay as they are even if the
         * constants are reordered.
         */
        DEFAULT(0), LARGE(1), XLARGE(2), XXLARGE(3);

        public final int size;

        TEXT_SIZE(int size)
        {
            this.size = size;
        }

        public int getSize()
        {
            return size;
        }

        /** An unknown size is shown at the default size. */
        public static TEXT_SIZE valueOf(int size)
        {
            // Overloads the compiler's valueOf(String). For example, 2 gives XLARGE and 7 gives
            // DEFAULT.
            for (TEXT_SIZE value : values()) {
                if (value.size == size) {
                    return value;
                }
            }
            return DEFAULT;
        }
    }

    public enum NEXT_SCENE
    {
        ROOM, PHONE
    }

    public enum ERROR_TYPE
    {
        NOT_CREATE_ROOM, ALREADY_FRIEND, CONNECT_ERROR
    }

    /** The entries of the room menu, and who may use them. */
    public enum ROOM_MENU
    {
        /**
         * The columns are host, guest and private room. SETTING and DEMOTION are for hosts only,
         * REPORT is never offered to the host, and INFO and QUESTIONNAIRE are hidden in private
         * rooms.
         */
        INFO(true, true, false),
        SETTING(true, false, false),
        FAVORITE(true, true, true),
        POST_NOTIFY(true, true, true),
        MASK(true, true, true),
        DELETE_TIMER(true, true, true),
        DEMOTION(true, false, false),
        QUESTIONNAIRE(true, true, false),
        REPORT(false, true, true);

        public final boolean hostEnabled;
        public final boolean guestEnabled;
        public final boolean privateEnabled;

        ROOM_MENU(boolean hostEnabled, boolean guestEnabled, boolean privateEnabled)
        {
            this.hostEnabled = hostEnabled;
            this.guestEnabled = guestEnabled;
            this.privateEnabled = privateEnabled;
        }

        public boolean isHostEnabled()
        {
            return hostEnabled;
        }

        public boolean isGuestEnabled()
        {
            return guestEnabled;
        }

        public boolean isPrivateEnabled()
        {
            return privateEnabled;
        }
    }

    /** The kind of image data exchanged between peers; the index is the engine's number. */
    public enum P2P_IMAGE_TYPE
    {
        /**
         * UNKNOWN(-1) also marks a QueuedPost with no image data, for which sendQueued sends no
         * image.
         */
        POST(0), CURTAIN(1), THUMBNAIL(2), UNKNOWN(-1);

        public final int index;

        P2P_IMAGE_TYPE(int index)
        {
            this.index = index;
        }

        public int getIndex()
        {
            return index;
        }

        public static P2P_IMAGE_TYPE indexOf(int index)
        {
            // A linear search over the four constants; any other index gives UNKNOWN.
            for (P2P_IMAGE_TYPE value : values()) {
                if (value.index == index) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Steps of the popularity a visitor gives a room: each step is sent once its time (from the
     * first check) has passed, then the next one waits.
     */
    public enum PopularityIncrement
    {
        /**
         * MAX carries time 0 and popularity 0 and is its own next, so moving on from THIRD, and
         * from MAX, stays at MAX.
         */
        FIRST(60000L, 1), SECOND(300000L, 2), THIRD(900000L, 3), MAX(0L, 0);

        public final long time;
        public final int popularity;
        public PopularityIncrement next;

        PopularityIncrement(long time, int popularity)
        {
            this.time = time;
            this.popularity = popularity;
        }

        static {
            // next is set in a static block because an enum constant's arguments cannot name a
            // constant declared after it.
            FIRST.next = SECOND;
            SECOND.next = THIRD;
            THIRD.next = MAX;
            MAX.next = MAX;
        }

        public static boolean isMaxLevel(PopularityIncrement increment)
        {
            // A null step counts as the last level, so callers need no separate null check.
            return increment == null || increment == MAX;
        }
    }

    /** Result of a room operation sent to the server. */
    public interface RoomActionCallback
    {
        void onSuccess();
        void onFailure();
    }

    /** Result of loading the room's data from the server. */
    public interface RoomInfoCallback
    {
        void onSuccess();
        void onFailure();
    }

    /** A post to relay to the peers of a network. */
    public static class QueuedPost
    {
        public final long roomId;
        public final int postId;
        public final P2P_IMAGE_TYPE imageType;
        /**
         * queuePostData always passes 0 here.
         */
        public final long postBy;

        public QueuedPost(long roomId, int postId, P2P_IMAGE_TYPE imageType, long postBy)
        {
            this.roomId = roomId;
            this.postId = postId;
            this.imageType = imageType;
            this.postBy = postBy;
        }
    }

    //==================================================== static helpers

    public static long threeDaysAgo()
    {
        // Based on the device clock, which isRecentImageMessage compares post times against.
        return System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000;
    }

    /** Image and file posts come with data that is completed separately from the post. */
    public static boolean needsImageRequest(ChatLogData data)
    {
        // Posts with an id of 0 or below are never requested, and the post type must map to a
        // known P2P_IMAGE_TYPE.
        return data != null && data.getPostId() > 0
                && LinkcastLogic.toImageType(data.getPostType()) != P2P_IMAGE_TYPE.UNKNOWN;
    }

    /**
     * The date row shown above the first post of a day. It is timed at the day's start, so it
     * sorts before the day's posts and the rows of one day are the same list item.
     */
    public static ChatLogData createDateHeader(ChatLogData data)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(data.getPostAt());
        // Calendar.MONTH counts from 0, hence the + 1. All fields use the default time zone, so a
        // post at 14:30 gets a header timed at 00:00:00.000 of the same local day.
        String header = String.format("%04d/%02d/%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return ChatLogData.createSectionHeader(header, calendar.getTimeInMillis());
    }

    public static boolean isDifferentDay(ChatLogData data, ChatLogData other)
    {
        // Year and day of year are compared in the default time zone. Posts at 23:59 and at 00:01
        // the next day differ, and so does the same day in two different years.
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(data.getPostAt());
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(other.getPostAt());
        return first.get(Calendar.YEAR) != second.get(Calendar.YEAR)
                || first.get(Calendar.DAY_OF_YEAR) != second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The server names a new curtain for the room: the path is stored, the image downloaded and
     * the window shows it.
     */
    public static void updateCurtainPath(final RoomLogic logic, final String url)
    {
        final RoomData data = logic.roomData;
        // Nothing changes when no room is loaded or when the url is null or empty.
        if (data == null || url == null || url.isEmpty()) {
            return;
        }
        // The path is stored before the download starts, so it stays set even if the image never
        // arrives.
        data.setCurtainPath(url);
        // The room id is captured now, so the image is saved under the room it was asked for, even
        // if roomData changes meanwhile.
        final long roomId = data.getId();
        ImageManager.getInstance().downloadImage(new ImageRequest(ApiEndpoints.IMAGE_BASE_URL, url), new BinaryListener() {
            @Override
            public void onBytes(byte[] loaded)
            {
                // The window is read when the bytes arrive. A window that closed in between gets
                // nothing, and a failed load (null bytes) is dropped.
                RoomListener window = logic.roomWindow;
                if (loaded == null || window == null) {
                    return;
                }
                window.saveTodoFileContent(roomId, url, loaded);
                window.onRoomRefreshed(roomId);
            }
        });
    }

    //==================================================== room data

    public void setRoomData(RoomData data)
    {
        this.roomData = data;
        // displayState is loaded here only when a window is already attached; otherwise
        // setRoomWindow loads it later.
        this.currentRoom = data;
        RoomListener window = this.roomWindow;
        if (data != null && window != null) {
            this.displayState = window.getRoomDataFromDb(data.getId());
        }
    }

    public void setRoomWindow(RoomListener window)
    {
        // Both fields always hold the same window. Passing null, as exitRoom does, leaves
        // displayState as it was.
        this.roomWindow = window;
        this.roomListener = window;
        if (window != null && this.roomData != null) {
            this.displayState = window.getRoomDataFromDb(this.roomData.getId());
        }
    }

    public long getRoomId()
    {
        return roomData == null ? -1L : roomData.getId();
    }

    /** The network of the room is named by the room's id text; -1 while it has none. */
    public long getNetworkRoomId()
    {
        // The id text is parsed as a decimal long, so "1234" gives 1234. Null or non-numeric text
        // gives -1, and callers treat any value of 0 or less as no network.
        RoomData data = roomData;
        if (data == null || data.getIdText() == null) {
            return -1L;
        }
        try {
            return Long.parseLong(data.getIdText());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    public long getNetworkId()
    {
        return getNetworkRoomId();
    }

    public String getRoomTitle()
    {
        if (isPrivateRoom()) {
            // A private room is titled with the friend name stored for the opponent, read from the
            // database on every call.
            return SqliteWrapper.getInstance().getFriendName(WelvorixLogic.getInstance().getContext(), getPeerUserId(), true);
        }
        return roomData == null || roomData.getName() == null ? "" : roomData.getName();
    }

    public String getRoomCode()
    {
        return roomData == null ? "" : roomData.getRoomCode();
    }

    public String getRoomIdText()
    {
        return roomData == null ? "" : roomData.getIdText();
    }

    public long getPeerUserId()
    {
        return roomData == null ? 0L : roomData.getOpponentUserId();
    }

    public boolean isPrivateRoom()
    {
        return roomData != null && roomData.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex();
    }

    public boolean isPublicRoom()
    {
        return roomData != null && roomData.getOpenness() == RoomData.OPENNESS.PUBLIC.getIndex();
    }

    public boolean isHeroMode()
    {
        return roomData != null && roomData.isHeroMode();
    }

    /** A hero cast runs in the room: this user's own, or another hero's whose packets still come. */
    public boolean isHeroActive()
    {
        // The own hero cast counts at once. Otherwise any hero whose last packet is less than
        // HERO_TIMEOUT old counts: a packet 9 s ago counts, one 10 s ago does not. The map is
        // locked because markHeroActive and the timeout checks change it.
        if (heroCasting) {
            return true;
        }
        synchronized (activeHeroes) {
            long now = System.currentTimeMillis();
            for (Long at : activeHeroes.values()) {
                if (now - at < HERO_TIMEOUT) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Hero mode cannot be turned off while a hero casts. */
    public boolean isHeroModeLocked()
    {
        return isHeroActive();
    }

    public int getClientPosition()
    {
        // Uses the cached displayState first. Otherwise the database is asked without caching the
        // answer, and with neither the user counts as a guest.
        DetailRoomData detail = displayState;
        if (detail == null) {
            RoomListener window = roomWindow;
            detail = window == null || roomData == null ? null : window.getRoomDataFromDb(roomData.getId());
        }
        return detail == null ? SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex() : detail.getPosition();
    }

    public boolean isHost()
    {
        return getClientPosition() == SettingRoomLogic.CLIENT_TYPE.HOST.getIndex();
    }

    public boolean isGuestDenied()
    {
        // A user is denied only when the room denies guests and this user's position is guest;
        // other positions are never denied.
        return roomData != null && roomData.getDenialGuest()
                && getClientPosition() == SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex();
    }

    /** The room is the one open now (its logic is the current one of the link). */
    public boolean isActive()
    {
        // A logic with no room never counts as active, even while the link still points to it.
        return LinkcastLogic.getInstance().getCurrentRoomLogic() == this && roomData != null;
    }

    public boolean canPostMessage()
    {
        return !isGuestDenied();
    }

    public boolean canPostFile()
    {
        return isPrivateRoom();
    }

    public boolean isFileButtonAllowed()
    {
        return isPrivateRoom();
    }

    public boolean isMovieButtonLocked()
    {
        // Locked only while another hero casts; this user's own hero cast keeps the button usable.
        return isHeroActive() && !heroCasting;
    }

    public boolean isMovieButtonRestricted()
    {
        return isGuestDenied();
    }

    public boolean isMovieButtonAllowed()
    {
        return isHost();
    }

    /** Post types that the chat list shows: text, stamp, image, location, file, contact, call, questionnaire. */
    public boolean isDisplayablePostType(int postType)
    {
        // Types 36 and 52 have push handlers below but are not listed here; any type not listed is
        // hidden.
        switch (postType) {
            case 0:
            case 3:
            case 4:
            case 28:
            case 29:
            case 32:
            case 33:
            case 35:
                return true;
            default:
                return false;
        }
    }

    /** An image post of the last three days can still be completed from the peers. */
    public boolean isRecentImageMessage(ChatLogData data)
    {
        // Only the age is checked. Whether the post carries image data is left to
        // needsImageRequest, which requestImagesFromLogs tests first.
        return data != null && data.getPostAt() >= threeDaysAgo();
    }

    //==================================================== enter / leave

    /** Another room's logic that is still attached to the link lets go of it. */
    public void detachFromWelvorix()
    {
        LinkcastLogic link = LinkcastLogic.getInstance();
        RoomLogic current = link.getCurrentRoomLogic();
        // Only another logic's registration is cleared; when this logic is already current,
        // nothing changes.
        if (current != null && current != this) {
            link.roomLogic = null;
        }
    }

    /** Opens the room's network and makes this the current room of the link. */
    public void enterRoom()
    {
        // suspended is cleared before the link points here, so data-none reports for this room are
        // no longer ignored.
        suspended = false;
        // the main screen reloads its rooms as it comes back
        SqliteWrapper.getInstance().setSystemSettingValue(WelvorixLogic.getInstance().getContext(), "ResetRoomListChecker", 1L);
        LinkcastLogic link = LinkcastLogic.getInstance();
        // The link is taken over even when the room has no network id, so file transfer events
        // reach this logic in any case.
        link.roomLogic = this;
        link.fileTransferListener = this;
        long networkId = getNetworkRoomId();
        if (Log.isEnabled()) {
            Log.log("RoomLogic", "enterRoom: roomId:" + getRoomId() + " networkId:" + networkId);
        }
        if (networkId > 0L) {
            WelvorixLogic.getInstance().openRoom(networkId, false, !isPrivateRoom());
        }
    }

    /** The room screen came back to the front: the room id for the application's bookkeeping. */
    public long resumeRoom()
    {
        suspended = false;
        return getRoomId();
    }

    /** A call continues in this room after its screen was away. */
    public void resume()
    {
        enterRoom();
    }

    /** Leaves the room's network; casts and timers of the room end. */
    public void exitRoom()
    {
        if (Log.isEnabled()) {
            Log.log("RoomLogic", "exitRoom: roomId:" + getRoomId());
        }
        // The order matters. suspended is set first, and the cast is turned off before the network
        // is left, so setCastState can still turn video sending off for this room's network.
        suspended = true;
        setPopCastState(false, false, false);
        cancelPopCastTimer();
        if (castTimer != null) {
            castTimer.cancel();
            castTimer = null;
        }
        long networkId = getNetworkRoomId();
        if (networkId > 0L) {
            // The first argument is true only for a private room left from the room screen, never
            // from a call or relay logic.
            WelvorixLogic.getInstance().leaveRoom(!callMode && isPrivateRoom(), networkId, getPeerUserId());
        }
        LinkcastLogic link = LinkcastLogic.getInstance();
        // A newer logic that has already taken the link keeps it.
        if (link.getCurrentRoomLogic() == this) {
            link.roomLogic = null;
        }
        RoomListener window = roomWindow;
        if (window != null) {
            window.onWindowClosed();
        }
        // results that come after this go to no closed window
        setRoomWindow(null);
        // Requested ids are dropped; pendingReads and deletionQueue are left as they are.
        synchronized (requestedPostIds) {
            requestedPostIds.clear();
            pendingPostIds.clear();
        }
        // The room's event thread ends with it; completion tasks check isShutdown before posting.
        eventExecutor.executor.shutdown();
    }

    /** The server changed the room: its data is loaded again. */
    public void reloadRoom()
    {
        requestRoomInfo();
    }

    /** The room's detail, members and tags are loaded from the server and applied. */
    public void requestRoomInfo()
    {
        final long roomId = getRoomId();
        if (roomId <= 0L) {
            return;
        }
        // Two requests run in a chain: the room detail first, then ROOM_INFO, whose
        // RoomTagsHandler gets the parsed detail.
        postRoomRequest(ApiEndpoints.ROOM_BY_ID, roomId, new ResultCallback() {
            @Override
            public void onSuccess(String result) throws Exception
            {
                // The response body is URL-encoded JSON, so it is decoded before parsing.
                JSONObject json = new JSONObject(URLDecoder.decode(result, "UTF-8"));
                ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));
                // A non-zero flag is an error. Only the version handler sees it, so the window
                // keeps its old data.
                if (ret.getFlag() != 0) {
                    VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), json);
                    return;
                }
                DetailRoomData detail = DetailRoomData.fromJSON(json.getJSONObject("data"));
                // When the counts are missing, optInt's default keeps the previous values.
                favoriteCount = json.getJSONObject("data").optInt("favorite_count", favoriteCount);
                reservationCount = json.getJSONObject("data").optInt("reservation_count", reservationCount);
                postRoomRequest(ApiEndpoints.ROOM_INFO, roomId, new RoomTagsHandler(RoomLogic.this, detail));
            }

            @Override
            public void onFailure(Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    /** Loads the room's detail for the room info or setting screen; the callback gets the result. */
    public void loadRoomData(final RoomInfoCallback callback)
    {
        final long roomId = getRoomId();
        if (roomId <= 0L) {
            callback.onFailure();
            return;
        }
        postRoomRequest(ApiEndpoints.ROOM_BY_ID, roomId, new ResultCallback() {
            @Override
            public void onSuccess(String result) throws Exception
            {
                JSONObject json = new JSONObject(URLDecoder.decode(result, "UTF-8"));
                ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));
                if (ret.getFlag() != 0) {
                    // The failure callback runs only when the version handler did not deal with
                    // the error itself.
                    if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), json)) {
                        callback.onFailure();
                    }
                    return;
                }
                JSONObject data = json.getJSONObject("data");
                favoriteCount = data.optInt("favorite_count", favoriteCount);
                reservationCount = data.optInt("reservation_count", reservationCount);
                DetailRoomData detail = DetailRoomData.fromJSON(data);
                // the room info shows the room's code, which only the server's room carries
                roomData.room_code = detail.getRoomCode();
                RoomListener window = roomWindow;
                if (window != null) {
                    window.onRoomDataUpdated(detail);
                    // displayState is read again right after the window got the new detail.
                    displayState = window.getRoomDataFromDb(roomId);
                }
                callback.onSuccess();
            }

            @Override
            public void onFailure(Exception e)
            {
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    /** The hosts of the room are loaded, so that host-only entries are offered rightly. */
    public void loadRoomHostInfo(RoomInfoCallback callback)
    {
        final long roomId = getRoomId();
        // With no room the method returns and the callback is never called.
        if (roomId <= 0L || roomData == null) {
            return;
        }
        DetailRoomData detail = displayState;
        if (detail == null) {
            // Without a cached detail, one is built from roomData and the current position; its
            // other arguments are fixed values.
            detail = new DetailRoomData(roomData, roomData.getPostId(), 0, getClientPosition(), -1, 0);
        }
        postRoomRequest(ApiEndpoints.ROOM_INFO, roomId, new RoomTagsHandler(this, detail));
        // The callback succeeds as soon as the request has been handed off, without waiting for
        // the answer.
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** Joins the room as a guest member. */
    public void registerRoomMember()
    {
        long roomId = getRoomId();
        if (roomId <= 0L) {
            return;
        }
        if (Log.isEnabled()) {
            Log.debug("RoomLogic", "registerRoomMember");
        }
        // GuestJoinCallback receives this logic and handles the answer.
        postRoomRequest(ApiEndpoints.SET_ROOM_MEMBERS, roomId, new GuestJoinCallback(this));
    }

    /** Deletes the room on the server; the window closes the room when it is gone. */
    public void rmDeleteRoom()
    {
        final long roomId = getRoomId();
        if (roomId <= 0L) {
            return;
        }
        PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String result) throws Exception
            {
                JSONObject json = new JSONObject(URLDecoder.decode(result, "UTF-8"));
                ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));
                RoomListener window = roomWindow;
                // Success only refreshes the input state. A non-zero flag that the version handler
                // does not take shows a connect error, as does a failed request.
                if (ret.getFlag() == 0) {
                    if (window != null) {
                        window.refreshInputState();
                    }
                } else if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), json) && window != null) {
                    window.showError(ERROR_TYPE.CONNECT_ERROR);
                }
            }

            @Override
            public void onFailure(Exception e)
            {
                e.printStackTrace();
                RoomListener window = roomWindow;
                if (window != null) {
                    window.showError(ERROR_TYPE.CONNECT_ERROR);
                }
            }
        });
        // When no request could be made, nothing is sent and neither callback runs.
        if (request == null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("room_id", roomId);
            object.put("user_id", MainUserData.getInstance().userId);
            // mode 1: the room is deleted when this user is its host, else the user leaves it.
            object.put("mode", 1);
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.ROOM_EXIT, object.toString());
    }

    /** Favorite (hero notification) on or off for the room. */
    public void setFavorite(boolean favorite, DetailRoomData detail, RoomActionCallback callback)
    {
        // A given detail names the room, so a room other than the open one can be changed.
        long roomId = detail == null ? getRoomId() : detail.getId();
        PostRequest request = RequestFactory.createPostRequest(new RoomOperationCallback(this, callback));
        if (request == null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("room_id", roomId);
            object.put("user_id", MainUserData.getInstance().userId);
            object.put("favorite", favorite);
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.UPDATE_NOTIFICATION, object.toString());
    }

    /**
     * The hero-notification button: a favorite room gets its favorite changed, otherwise a
     * reservation for the next cast is made or dropped.
     */
    public void sendFavoriteOrReservation(boolean favorite, boolean changed, RoomActionCallback callback)
    {
        long roomId = getRoomId();
        PostRequest request = RequestFactory.createPostRequest(new RoomOperationCallback(this, callback));
        // The request is created before the room check, so with no room it is created and then
        // never run.
        if (request == null || roomId <= 0L) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("room_id", roomId);
            object.put("user_id", MainUserData.getInstance().userId);
            // Only one key is sent, and its value is changed. With favorite true and changed false
            // the body holds "favorite": false; with favorite false the key is reservation.
            object.put(favorite ? "favorite" : "reservation", changed);
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.UPDATE_NOTIFICATION, object.toString());
    }

    /**
     * The shared body for room requests: room_id, user_id and res_code, then the common
     * parameters. When no request can be made, the callback is never called.
     */
    public final void postRoomRequest(ImageRequest endpoint, long roomId, ResultCallback callback)
    {
        PostRequest request = RequestFactory.createPostRequest(callback);
        if (request == null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("room_id", roomId);
            object.put("user_id", MainUserData.getInstance().userId);
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(endpoint, object.toString());
    }

    //==================================================== external screens and guards

    public boolean isBusy()
    {
        // externalActivityAt doubles as the flag: any positive start time means a screen started
        // from the room may still be open.
        return externalActivityAt > 0L;
    }

    /** A screen that was started but never came back (no app took the intent) frees the guard after a second. */
    public void refreshSession()
    {
        // Only a guard older than one second is freed. A guard set 500 ms ago stays, and one set
        // 1500 ms ago is cleared.
        if (externalActivityAt > 0L && System.currentTimeMillis() - externalActivityAt > 1000L) {
            externalActivityAt = 0L;
        }
    }

    public void beginExternalActivity()
    {
        externalActivityAt = System.currentTimeMillis();
    }

    public void endExternalActivity()
    {
        // Both guards are cleared, so a new attachment can start at once.
        externalActivityAt = 0L;
        attachmentBusy = false;
    }

    public void prepareAttachment()
    {
        refreshSession();
        // The attachment flag is dropped only when no external screen still holds the guard. 500
        // ms after beginAttachment it stays; after 1500 ms refreshSession frees the guard and then
        // the flag is dropped too.
        if (!isBusy()) {
            attachmentBusy = false;
        }
    }

    public boolean isAttachmentBusy()
    {
        return attachmentBusy || isBusy();
    }

    public void beginAttachment()
    {
        // Sets both guards. The attachment flag outlasts refreshSession until prepareAttachment or
        // endExternalActivity clears it.
        attachmentBusy = true;
        beginExternalActivity();
    }

    public void prepareTransfer()
    {
        transferPending = true;
        beginExternalActivity();
    }

    public void prepareCall()
    {
        beginExternalActivity();
    }

    public void prepareUserAction()
    {
        refreshSession();
    }

    public void prepareImageViewer()
    {
        beginExternalActivity();
    }

    public void onReportSelected()
    {
        beginExternalActivity();
    }

    public void onQuestionnaireSelected()
    {
        refreshSession();
    }

    public void saveRestartState()
    {
        // A negative restart index is raised to 0, and displayState is loaded from the database
        // again.
        restartIndex = Math.max(restartIndex, 0);
        RoomListener window = roomWindow;
        if (window != null && roomData != null) {
            displayState = window.getRoomDataFromDb(roomData.getId());
        }
    }

    /** A guest who is not a member yet is asked to register before posting: true means asked. */
    public boolean handleNeedsRegistration()
    {
        // Private rooms and an unset room never ask, and neither does a room the user is already
        // registered in.
        if (isPrivateRoom() || roomData == null) {
            return false;
        }
        RoomListener window = roomWindow;
        if (window == null || window.isRoomRegistered(getRoomId())) {
            return false;
        }
        window.refreshMemberList();
        return true;
    }

    /** Before a post or a cast: a guard left by a screen that never came back is released. */
    public void checkGuideState()
    {
        refreshSession();
    }

    /** The stamp panel opens or closes. */
    public void refreshWindow()
    {
        RoomListener window = roomWindow;
        if (window != null) {
            window.finishRoom();
        }
    }

    public void onNextScene(NEXT_SCENE scene)
    {
        RoomListener window = roomWindow;
        if (window != null) {
            window.onNextScene(scene);
        }
        // a call is set up once handed on (started, refused or already running): the next may follow
        if (scene == NEXT_SCENE.PHONE) {
            phoneCalling = false;
        }
    }

    //==================================================== messages and links

    /** Shows a short message on the room screen. */
    public void sendMessage(String message)
    {
        RoomListener window = roomWindow;
        if (window != null) {
            window.showToast(message);
        }
    }

    public void showMessage(String url)
    {
        RoomListener window = roomWindow;
        if (window != null) {
            window.openUrl(url);
        }
    }

    /** The location button of the attachment bar, or a location post tapped: the map opens. */
    public void sendLocation(double latitude, double longitude, String name, float zoom)
    {
        RoomListener window = roomWindow;
        if (window != null) {
            // The attachment guard is set before the map opens, and only when there is a window.
            beginAttachment();
            window.showLocationMap(latitude, longitude, name, zoom);
        }
    }

    public void onLocationShared(double latitude, double longitude, String name, float accuracy)
    {
        RoomListener window = roomWindow;
        if (window != null) {
            // Unlike sendLocation, no guard is set here.
            window.showLocationMap(latitude, longitude, name, accuracy);
        }
    }

    /**
     * A stamp in the log was tapped: an owned stamp opens in the stamp panel, another one is
     * looked up on the server and offered in the shop.
     */
    public void onStampSelected(Stamp stamp)
    {
        RoomListener window = roomWindow;
        if (window == null || stamp == null) {
            return;
        }
        // Owned stamps are matched by id alone; the index plays no part.
        for (StampData owned : MainUserData.getInstance().getReleasedStamps()) {
            if (owned.getId() == stamp.getId()) {
                window.showChatLog(stamp);
                return;
            }
        }
        // A lookup that is already running, or a missing stamp detail logic, ends the method
        // without a lookup.
        if (stampChecking || stampDetailLogic == null) {
            return;
        }
        stampChecking = true;
        PostRequest request = RequestFactory.createPostRequest(new StampSendCallback(this));
        if (request == null) {
            // The flag is reset when no request could be made, so the next tap can try again;
            // otherwise it stays set while StampSendCallback waits for the answer.
            stampChecking = false;
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("stamp_id", stamp.getId());
            object.put("user_id", MainUserData.getInstance().userId);
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.STAMP_LIST, object.toString());
    }

    /** The forwarding mark of a post: the users who passed it on are listed. */
    public void showForwardedList(ChatLogData data)
    {
        RoomListener window = roomWindow;
        if (window != null && data != null) {
            // The guard is set because another screen opens.
            beginExternalActivity();
            window.openTransferUsers(data.getRoomId(), data.getPostId());
        }
    }

    public void onPostNotify(ChatLogData data)
    {
        showForwardedList(data);
    }

    /** A questionnaire answer: yes or no for the questionnaire post. */
    public void requestChatLogAction(int postId, boolean yes)
    {
        RoomListener window = roomWindow;
        if (window == null) {
            return;
        }
        // An answered questionnaire only shows a toast; nothing is sent.
        if (window.hasAnsweredQuestionnaire(postId)) {
            window.showQuestionnaireAnsweredToast();
            return;
        }
        // The key is added before the answer is sent: room 12 and post 34 give "12_34".
        pendingQuestionnaireKeys.add(getRoomId() + "_" + postId);
        window.sendQuestionnaireAnswer(postId, yes);
    }

    /** Sending a questionnaire answer failed. */
    public void onCastUpdate(long roomId, int answer)
    {
        pendingQuestionnaireKeys.remove(roomId + "_" + answer);
        RoomListener window = roomWindow;
        if (window != null && roomId == getRoomId()) {
            window.onQuestionnaireAnswerFailed(answer);
        }
    }

    //==================================================== chat log

    /**
     * Logs read from the device are checked before they are shown: expired ones are dropped, the
     * others are read (marked and told to the peers with the next tick).
     */
    public ArrayList<ChatLogData> checkChatLogs(ArrayList<ChatLogData> chatLogs, int postId, long postAt, int entryCount)
    {
        this.entryCount = entryCount;
        ArrayList<ChatLogData> result = new ArrayList<>();
        for (ChatLogData data : chatLogs) {
            // Expired posts go to deletionQueue for flushDeletionQueue and are not returned. Every
            // kept post is queued as read.
            if (data.checkDelete()) {
                synchronized (deletionQueue) {
                    deletionQueue.add(data);
                }
                continue;
            }
            result.add(data);
            sendReadPacket(data);
        }
        // Posts the room has on the server beyond the newest one stored are asked for.
        int newest = 0;
        for (ChatLogData data : result) {
            newest = Math.max(newest, data.getPostId());
        }
        // With postId 100 and the newest stored post 90, posts 100 down to 91 are asked for. With
        // the newest at 20, REQUEST_CHUNK limits it to 100 down to 71. When the newest is at or
        // above postId, nothing is asked.
        for (int id = postId; id > newest && id > postId - REQUEST_CHUNK; id--) {
            requestChatLog(id);
        }
        return result;
    }

    /**
     * Logs stored while the screen was away: those already shown (or expired) are left out,
     * missing ones up to the room's post id are asked for.
     */
    public ArrayList<ChatLogData> roadChatLogs(ArrayList<ChatLogData> chatLogs, int postId)
    {
        ArrayList<ChatLogData> result = new ArrayList<>();
        HashSet<Integer> present = new HashSet<>();
        for (ChatLogData data : chatLogs) {
            // Every id counts as present, expired or deleted ones too, so those are not asked for
            // again.
            present.add(data.getPostId());
            if (!data.checkDelete() && !data.isDeleted()) {
                result.add(data);
            }
        }
        int lowest = Integer.MAX_VALUE;
        for (Integer id : present) {
            if (id > 0) {
                lowest = Math.min(lowest, id);
            }
        }
        // With no positive id stored, nothing is asked. Stored 5, 6 and 9 with postId 11 ask for
        // 7, 8, 10 and 11; ids below the lowest stored one are never asked for here.
        if (lowest != Integer.MAX_VALUE) {
            for (int id = lowest + 1; id <= postId; id++) {
                if (!present.contains(id)) {
                    requestChatLog(id);
                }
            }
        }
        return result;
    }

    /** A post missing on the device is asked for from the peers (sent with the next tick). */
    public void requestChatLog(int postId)
    {
        if (postId <= 0) {
            return;
        }
        synchronized (requestedPostIds) {
            // add returns false for an id already asked for, so each id goes out once until it
            // arrives or times out. Both sets change under the one lock.
            if (requestedPostIds.add(postId)) {
                pendingPostIds.add(postId);
            }
        }
    }

    /** Pulling the list down: the posts before this one are asked for. */
    public void requestChatLogBefore(int postId)
    {
        // postId 50 asks for 49 down to 20, and postId 10 asks for 9 down to 1. Ids already
        // requested are skipped by requestChatLog.
        for (int id = postId - 1; id > 0 && id >= postId - REQUEST_CHUNK; id--) {
            requestChatLog(id);
        }
    }

    /** Sends the post requests gathered since the last tick. */
    public void sendPendingRequests()
    {
        ArrayList<Integer> ids;
        synchronized (requestedPostIds) {
            if (pendingPostIds.isEmpty()) {
                return;
            }
            // The ids are copied and cleared under the lock and sent outside it, so new requests
            // can be added while sending.
            ids = new ArrayList<>(pendingPostIds);
            pendingPostIds.clear();
        }
        long roomId = getRoomId();
        long networkId = getNetworkRoomId();
        if (roomId <= 0L || networkId <= 0L) {
            return;
        }
        LinkcastLogic.getInstance().completionLogic.addReceivePostIds(roomId, networkId, ids);
    }

    /** Image and file data of the logs are asked for from the peers unless already on the device. */
    public void requestImagesFromLogs(ArrayList<ChatLogData> chatLogs)
    {
        ArrayList<RequestImageInfo> infos = new ArrayList<>();
        for (ChatLogData data : chatLogs) {
            // Both checks apply: an image or file type with a server id, and posted within the
            // last three days.
            if (needsImageRequest(data) && isRecentImageMessage(data)) {
                infos.add(new RequestImageInfo(data.getRoomId(), data.getPostId(), data.getPostBy(),
                        LinkcastLogic.toImageType(data.getPostType())));
            }
        }
        RoomListener window = roomWindow;
        if (window != null) {
            // The window sees the list before any request is made; entries it removes are not
            // asked for.
            window.filterCompletionTargets(infos);
        }
        for (RequestImageInfo info : infos) {
            requestImage(info, false);
        }
    }

    public void requestImage(RequestImageInfo info, boolean force)
    {
        long networkId = getNetworkRoomId();
        if (networkId <= 0L || info == null) {
            return;
        }
        // The request goes to LinkcastLogic with this room's network id. With no network, nothing
        // is asked.
        LinkcastLogic.getInstance().requestImage(networkId, info.imageId, info.index, info.imageType, info.timestamp, force);
    }

    /** A received file is asked for from its poster. */
    public void offerRequestFile(RequestFileInfo info, boolean force)
    {
        long networkId = getNetworkRoomId();
        if (networkId <= 0L || info == null) {
            return;
        }
        // Requests are keyed as fileId_index; force skips the duplicate check.
        String key = info.fileId + "_" + info.index;
        synchronized (fileRequests) {
            if (!force && fileRequests.contains(key)) {
                return;
            }
            fileRequests.add(key);
        }
        LinkcastLogic.getInstance().completionLogic.requestFile(networkId, info.fileId, info.index, info.timestamp);
    }

    public boolean hasFileRequest(long roomId, int postId)
    {
        synchronized (fileRequests) {
            // Keys are built as roomId_postId here, the same form that onFileDownloaded and
            // onFileDataNone remove.
            return fileRequests.contains(roomId + "_" + postId);
        }
    }

    public boolean canRequestFile()
    {
        synchronized (fileRequests) {
            // True only while no file request is recorded in this logic.
            return fileRequests.isEmpty();
        }
    }

    public float getFileProgress(int postId)
    {
        synchronized (fileProgress) {
            Float progress = fileProgress.get(postId);
            return progress == null ? 0.0F : progress;
        }
    }

    public void setFileProgress(int postId, float percent)
    {
        synchronized (fileProgress) {
            fileProgress.put(postId, percent);
        }
    }

    /** A peer has no data of the file: the request ends. */
    public void onFileDataNone(int postId)
    {
        synchronized (fileRequests) {
            // The key is removed first, so the file can be asked for again.
            fileRequests.remove(getRoomId() + "_" + postId);
        }
        LinkcastLogic.getInstance().completionLogic.onFileDataNone(getRoomId(), postId);
        RoomListener window = roomWindow;
        if (window != null) {
            window.onFileReceiveTimeout(getRoomId(), postId);
        }
    }

    /**
     * A file post's data is on this device (size -1: it was fetched before): the request ends, the
     * file is saved where the user keeps downloads and its row is redrawn.
     */
    @Override
    public void onFileDownloaded(long roomId, int postId, int size)
    {
        synchronized (fileRequests) {
            // The key is dropped before the room check, so a download for another room still ends
            // its request here.
            fileRequests.remove(roomId + "_" + postId);
        }
        RoomListener window = roomWindow;
        ChatEventHandler handler = WelvorixLogic.getInstance().eventHandler;
        // Saving needs a window, the app's event handler and the open room. Without any of them
        // the method returns before the redraw is scheduled.
        if (window == null || handler == null || roomId != getRoomId()) {
            return;
        }
        ArrayList<ChatLogData> logs = window.getChatLogsByIds(roomId, Collections.singleton(postId));
        // The file name comes from the stored post. Without a stored post nothing is saved, but
        // the row is still redrawn.
        String name = logs == null || logs.isEmpty() ? null : AppUtils.getFileName(logs.get(0));
        if (name != null) {
            CommonVariable common = CommonVariable.getInstance();
            // The source depends on size. 0 or more reads the completed data under the app's base
            // directory. -1 reads the earlier copy, from the param path when group-room files are
            // enabled and from the filter path otherwise.
            String path = size >= 0 ? AppUtils.getBaseDir() + CommonVariable.getServicePath(roomId, postId, CompletionLogic.DATA_FILE)
                    : sendFileInGroupRoomEnabled ? common.getParamPath(roomId, postId, name) : common.getFilterPath(roomId, postId, name);
            String stored = common.fileStore.saveFile(handler.getAppContext(), name, new File(path));
            // The saved location is recorded with the post only when saveFile returned one.
            if (stored != null) {
                SqliteWrapper.getInstance().saveDownloadedFilePath(handler.getAppContext(), roomId, postId, stored);
            }
        }
        // The redraw runs on the room's event executor.
        eventExecutor.execute(new RoomTaskRunnable(this, postId));
    }

    public void onImageTimeOut(int postId)
    {
        RoomListener window = roomWindow;
        if (window != null) {
            window.onImageReceiveTimeOut(postId);
        }
    }

    public void onCompletionReceiveTimeOut(HashSet<Integer> postIds)
    {
        synchronized (requestedPostIds) {
            // Timed-out ids leave requestedPostIds, so requestChatLog can ask for them again. The
            // rest of the handling runs as a CompletionTask on the event executor.
            requestedPostIds.removeAll(postIds);
        }
        eventExecutor.execute(new CompletionTask(this, postIds));
    }

    /**
     * A user tapped in the log: the profile is shown, loaded (and saved) from the server first when
     * it is not stored yet; its friend relation picks the dialog.
     */
    public void requestUserInfo(long userId)
    {
        if (userId <= 0L) {
            return;
        }
        RoomListener window = roomWindow;
        // A stored user opens at once. Otherwise the profile is fetched, and the dialog opens only
        // if the user is in the database by the time the icon arrives.
        UserData known = window == null ? null : window.getUserDataFromDb(userId);
        // The profile dialog's state, as the other screens give it: 0 for a friend, 1 for anyone else.
        if (known != null) {
            window.onUserStateChanged(known, known.getRelation() == 0 ? 0 : 1);
            return;
        }
        // A final copy of the id for the anonymous listener below.
        final long iconUserId = userId;
        BinaryListener saver = new BinaryListener() {
            @Override
            public void onBytes(byte[] loaded)
            {
                // The icon is kept under the user's id, where the log rows look for it.
                ChatEventHandler handler = WelvorixLogic.getInstance().eventHandler;
                if (handler != null) {
                    handler.saveRoomIcon(iconUserId, null, loaded);
                }
                // The window is read again when the callback runs, since the room may have closed
                // meanwhile.
                RoomListener current = roomWindow;
                UserData user = current == null ? null : current.getUserDataFromDb(iconUserId);
                if (user != null) {
                    current.onUserStateChanged(user, user.getRelation() == 0 ? 0 : 1);
                }
            }
        };
        PostRequest request = RequestFactory.createPostRequest(new ImageLoadHandler(ImageManager.getInstance(), this, saver));
        if (request == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", userId);
            params.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.userInfo, params.toString());
    }

    /** A post of this room arrived over the network; it no longer needs to be asked for. */
    public void addChatLog(ChatLogData data)
    {
        if (data == null) {
            return;
        }
        synchronized (requestedPostIds) {
            // An arriving post leaves both sets, so it is neither sent in the next batch nor asked
            // for again.
            requestedPostIds.remove(data.getPostId());
            pendingPostIds.remove(data.getPostId());
        }
        // Only posts of this room have their image data asked for here.
        if (needsImageRequest(data) && data.getRoomId() == getRoomId()) {
            requestImage(new RequestImageInfo(data.getRoomId(), data.getPostId(), data.getPostBy(),
                    LinkcastLogic.toImageType(data.getPostType())), false);
        }
    }

    /** Posts completed from the peers: stored and shown. */
    public void addChatLogs(ArrayList<ChatLogData> list)
    {
        // Each id is removed under the lock, one at a time, before the window gets the whole list.
        for (ChatLogData data : list) {
            synchronized (requestedPostIds) {
                requestedPostIds.remove(data.getPostId());
                pendingPostIds.remove(data.getPostId());
            }
        }
        RoomListener window = roomWindow;
        if (window != null) {
            window.onChatLogsBatchReceived(list);
        }
    }

    public void onPacketText(ChatLogData data)
    {
        // addChatLog runs first, so the post is no longer requested by the time the window shows
        // it.
        addChatLog(data);
        RoomListener window = roomWindow;
        if (window != null) {
            window.onChatLogReceived(data);
        }
    }

    public void onPacketImage(ChatLogData data)
    {
        addChatLog(data);
        RoomListener window = roomWindow;
        if (window != null) {
            window.onChatLogAdded(data);
        }
    }

    public void onPacketFile(ChatLogData data)
    {
        addChatLog(data);
        RoomListener window = roomWindow;
        if (window != null) {
            window.onChatLogPosted(data);
        }
    }

    // Posts that came by push while the room is open, by post type.

    /** 34: a post was deleted. */
    public void onChatLogRead(ChatLogData data)
    {
        RoomListener window = roomWindow;
        if (window != null && data != null) {
            // Unlike the other push handlers, this one leaves the request sets untouched.
            window.deleteChatLog(data);
        }
    }

    /** 35: a questionnaire. */
    public void onChatLogUpdated(ChatLogData data)
    {
        addChatLog(data);
        RoomListener window = roomWindow;
        if (window != null && data != null) {
            window.onChatLogLoaded(data);
        }
    }

    /** 36: a questionnaire answer; kept, not shown. */
    public void onOwnPostDeleted(ChatLogData data)
    {
        RoomListener window = roomWindow;
        if (window != null && data != null) {
            // Kept without addChatLog, so the request sets are not changed.
            window.onChatLogStashed(data);
        }
    }

    /** 0: a text. */
    public void onTextPacketForRoom(ChatLogData data)
    {
        if (data != null) {
            onPacketText(data);
        }
    }

    /** 3: a stamp. */
    public void onChatLogAdded(ChatLogData data)
    {
        addChatLog(data);
        RoomListener window = roomWindow;
        if (window != null && data != null) {
            window.onStampPacketReceived(data);
        }
    }

    /** 4: an image. */
    public void onChatLogReceived(ChatLogData data)
    {
        if (data != null) {
            onPacketImage(data);
        }
    }

    /** 28: a location. */
    public void onChatLogChanged(ChatLogData data)
    {
        addChatLog(data);
        RoomListener window = roomWindow;
        if (window != null && data != null) {
            window.onChatLogEdited(data);
        }
    }

    /** 29: a file. */
    public void onChatLogFetched(ChatLogData data)
    {
        if (data != null) {
            onPacketFile(data);
        }
    }

    /** 32: a contact. */
    public void onHiddenChatLogReceived(ChatLogData data)
    {
        addChatLog(data);
        RoomListener window = roomWindow;
        if (window != null && data != null) {
            window.onChatLogLoaded(data);
        }
    }

    /** 52: kept with the room's log; the chat list does not show this type. */
    public void onFileChatLogReceived(ChatLogData data)
    {
        addChatLog(data);
        RoomListener window = roomWindow;
        if (window != null && data != null) {
            // The post content carries the id of the forwarded post as decimal text.
            window.onChatLogStored(data);
            // the forwarded post it names redraws with its forward count
            window.onFileSaved(Integer.parseInt(data.getPostContent()));
        }
    }

    /** 9: the post was read by the other side. */
    public void onFileStatusChanged(long roomId, int postId)
    {
        RoomListener window = roomWindow;
        if (window != null) {
            window.onReadPacketReceived(roomId, postId);
        }
    }

    /** A post sent from this room failed: it is marked so that the tick sends it again. */
    public void onRetrySend(long roomId, long postAt, boolean retry)
    {
        // retrySending is cleared whatever retry says; the window finds the failed post by room
        // and post time.
        retrySending = false;
        RoomListener window = roomWindow;
        if (window != null) {
            window.onSendFailed(roomId, postAt, retry);
        }
    }

    //==================================================== read marks and deletion

    /** A post shown on the screen is read: the read packet goes out with the next tick. */
    public void sendReadPacket(ChatLogData data)
    {
        // Own posts and posts without a server id get no read packet.
        if (data == null || data.getPostId() <= 0 || data.getPostBy() == MainUserData.getInstance().userId) {
            return;
        }
        synchronized (pendingReads) {
            pendingReads.add(data);
        }
    }

    public void flushPendingReads()
    {
        ArrayList<ChatLogData> reads;
        synchronized (pendingReads) {
            if (pendingReads.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock, so reads added during sending wait for the next
            // tick.
            reads = new ArrayList<>(pendingReads);
            pendingReads.clear();
        }
        long handle = WelvorixLogic.getInstance().welvorixHandle;
        long networkId = getNetworkRoomId();
        HashSet<Integer> postIds = new HashSet<>();
        for (ChatLogData data : reads) {
            // Posts of another room are dropped, not put back, because the list has already been
            // cleared.
            if (data.getRoomId() != getRoomId()) {
                continue;
            }
            postIds.add(data.getPostId());
            // A packet goes out only with a native handle and a network, but the window marks the
            // posts read even without them.
            if (handle != 0L && networkId > 0L) {
                AppUtils.welvorixNative.sendPacketReadWelvorix(handle, networkId, data.getPostId(), data.getRoomId());
            }
        }
        RoomListener window = roomWindow;
        if (window != null && !postIds.isEmpty()) {
            window.markPostsRead(getRoomId(), postIds);
        }
    }

    /** Posts whose deletion time has passed leave the screen. */
    public void flushDeletionQueue()
    {
        ArrayList<ChatLogData> expired;
        synchronized (deletionQueue) {
            if (deletionQueue.isEmpty()) {
                return;
            }
            expired = new ArrayList<>(deletionQueue);
            deletionQueue.clear();
        }
        RoomListener window = roomWindow;
        // With no window, the expired posts are dropped, since the queue has already been cleared.
        if (window == null) {
            return;
        }
        for (ChatLogData data : expired) {
            window.appendLog(data);
        }
    }

    //==================================================== casts

    /** The attachment bar's file button: a file to post is chosen (the file picker). */
    public void startCast()
    {
        // A guest denied in the room cannot open the picker.
        if (!canPostMessage()) {
            return;
        }
        postMovieFile();
    }

    /** The movie button where movie files are not posted: a movie is streamed live instead. */
    public void stopCast()
    {
        startLiveStreaming();
    }

    /**
     * The send button starts this user's pop cast: the voice goes out, with the camera when video
     * is asked for (a tap), or alone while the button is held (push to talk). Releasing the
     * button ends a pop cast (cancelCastRequest).
     */
    public void pushCastState(boolean video)
    {
        // video is passed as asked, while voice and pop are always on for a pushed cast; the start
        // time is kept.
        setPopCastState(video, true, true);
        lastCastStartAt = System.currentTimeMillis();
    }

    public void setCastState(boolean video, boolean voice)
    {
        // was holds the old video-or-voice state without the hero flag, for the comparison below.
        boolean was = videoCasting || voiceCasting;
        videoCasting = video;
        voiceCasting = voice;
        casting = video || voice || heroCasting;
        long networkId = getNetworkRoomId();
        if (networkId > 0L) {
            // Native video sending is set on every call, even when the video flag did not change.
            WelvorixLogic.getInstance().setVideoSending(networkId, video);
        }
        RoomListener window = roomWindow;
        if (window != null) {
            window.notifyCastStateChange();
            // Input and screen-on change only when casting starts or stops, so switching from
            // video to voice alone leaves them as they are.
            if (was != (video || voice)) {
                window.setInputEnabled(casting);
                window.setKeepScreenOn(casting);
            }
        }
    }

    /**
     * This user's video and voice, and whether they go out as a pop cast; with both off a hero
     * cast of this user ends too.
     */
    public void setPopCastState(boolean video, boolean voice, boolean pop)
    {
        popCasting = pop;
        // Turning both media off during a hero cast ends the hero cast. heroCasting is cleared
        // before setCastState, so casting comes out false.
        boolean heroEnded = heroCasting && !video && !voice;
        if (heroEnded) {
            heroCasting = false;
        }
        // setCastState runs only on a change, or to end a hero cast even when both media flags
        // were already off.
        if (heroEnded || voice != voiceCasting || video != videoCasting) {
            setCastState(video, voice);
        }
    }

    public void updatePostState(boolean pop, boolean voice, boolean video)
    {
        setPopCastState(video, voice, pop);
    }

    public void cancelPopCastTimer()
    {
        // The field is cleared before cancel, so it never holds a cancelled timer.
        Timer timer = popCastTimer;
        popCastTimer = null;
        if (timer != null) {
            timer.cancel();
        }
    }

    /** The cast button is held: after a moment the voice goes out as long as it is held. */
    public void startHeroCast(boolean restart)
    {
        // Outside hero mode, and without restart, the button only starts a pop cast with video.
        if (!isHeroMode() && !restart) {
            pushCastState(true);
            return;
        }
        // heroCasting is set before setCastState so that casting includes it. The start time comes
        // from the server clock, and castNetworkId keeps the network the cast started in.
        heroCasting = true;
        casting = true;
        heroCastStartedAt = WelvorixLogic.getInstance().getServerTime();
        castNetworkId = getNetworkRoomId();
        setCastState(true, true);
        RoomListener window = roomWindow;
        if (window != null) {
            window.onWindowStarted();
        }
    }

    public void cancelCastRequest()
    {
        cancelPopCastTimer();
        // Ends the whole pop cast, video included; a cast that is not a pop cast is left alone.
        if (popCasting) {
            setPopCastState(false, false, false);
        }
    }

    public void onCastButtonReleased()
    {
        cancelPopCastTimer();
        // Releasing drops the voice but keeps the video, and leaves a hero cast running.
        if (popCasting && !heroCasting) {
            setPopCastState(videoCasting, false, false);
        }
    }

    public void onTickTimerStopped()
    {
        tickCount = 0;
        pendingCount = 0;
    }

    public void markPeerActive(long userId, byte mediaType, boolean mine)
    {
        // Own packets never mark a peer. Times use the device clock, which checkCastFinish
        // compares with PEER_TIMEOUT.
        if (mine) {
            return;
        }
        synchronized (activePeers) {
            activePeers.put(userId, System.currentTimeMillis());
        }
    }

    public void markHeroActive(long userId, byte mediaType, boolean mine)
    {
        if (mine) {
            return;
        }
        synchronized (activeHeroes) {
            activeHeroes.put(userId, System.currentTimeMillis());
        }
        if (heroCastStartedAt <= 0L && !heroCasting) {
            lastCastCheckAt = 0L;
        }
    }

    public void onVideo(long userId, byte mediaType, int length, byte[] message, task.runner.model.PacketHeader header)
    {
        RoomListener window = roomWindow;
        if (window != null) {
            window.onPacketAck(userId, mediaType, length, message, header);
        }
    }

    public void onHeroVideo(long userId, byte mediaType, int length, byte[] message, task.runner.model.PacketHeader header)
    {
        RoomListener window = roomWindow;
        if (window != null) {
            window.onPacketUpdated(userId, mediaType, length, message, header);
        }
    }

    public void onCastStart(long userId)
    {
        // The hero is recorded at start, so isHeroActive counts them before their first packet;
        // heroCastStartedAt takes the server clock.
        synchronized (activeHeroes) {
            activeHeroes.put(userId, System.currentTimeMillis());
        }
        heroCastStartedAt = WelvorixLogic.getInstance().getServerTime();
        RoomListener window = roomWindow;
        if (window != null) {
            window.notifyCastStateChange();
        }
    }

    public void onCastFinish(long userId)
    {
        boolean removed;
        synchronized (activeHeroes) {
            // Each map is changed under its own lock; whether the user was a hero decides if the
            // hero view closes.
            removed = activeHeroes.remove(userId) != null;
        }
        synchronized (activePeers) {
            activePeers.remove(userId);
        }
        RoomListener window = roomWindow;
        if (window != null) {
            window.onMemberLeft(userId);
            // The window closes only when this user was a hero and no hero, own or another, is
            // still active.
            if (removed && !isHeroActive()) {
                heroCastStartedAt = 0L;
                window.onWindowClosed();
            }
        }
    }

    public void onVideoCastFinish(long userId)
    {
        RoomListener window = roomWindow;
        if (window != null) {
            window.onVideoCastFinish(userId);
        }
    }

    /** Heroes whose packets stopped are dropped. */
    public void checkHeroTimeouts()
    {
        long now = System.currentTimeMillis();
        ArrayList<Long> gone = new ArrayList<>();
        synchronized (activeHeroes) {
            Iterator<java.util.Map.Entry<Long, Long>> it = activeHeroes.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<Long, Long> entry = it.next();
                // Uses >= to match the < in isHeroActive, so a hero whose packet came at 0 ms is
                // active until just before 10000 ms and dropped from then on.
                if (now - entry.getValue() >= HERO_TIMEOUT) {
                    gone.add(entry.getKey());
                    // Removing through the iterator is what allows the map to change during the
                    // loop.
                    it.remove();
                }
            }
        }
        // The window is told outside the lock, and only when a hero expired and none remains, this
        // user's own hero cast included.
        if (!gone.isEmpty() && !isHeroActive()) {
            heroCastStartedAt = 0L;
            RoomListener window = roomWindow;
            if (window != null) {
                window.onWindowClosed();
            }
        }
    }

    /** Peers whose cast packets stopped leave the screen. */
    public void checkCastFinish()
    {
        long now = System.currentTimeMillis();
        ArrayList<Long> gone = new ArrayList<>();
        synchronized (activePeers) {
            Iterator<java.util.Map.Entry<Long, Long>> it = activePeers.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<Long, Long> entry = it.next();
                // The same pattern with PEER_TIMEOUT; all expired user ids go to the window in one
                // call.
                if (now - entry.getValue() >= PEER_TIMEOUT) {
                    gone.add(entry.getKey());
                    it.remove();
                }
            }
        }
        RoomListener window = roomWindow;
        if (window != null && !gone.isEmpty()) {
            window.onPostIdsRemoved(gone);
        }
    }

    /** The rank of this user's cast among the casters is set from the room's vote. */
    public void checkCastVote()
    {
        HashMap<Long, java.util.Map<Long, Integer>> votes = LinkcastLogic.getInstance().votes;
        java.util.Map<Long, Integer> roomVotes;
        synchronized (votes) {
            roomVotes = votes.get(getRoomId());
            // The room's map is copied under the votes lock, so the counting below needs no lock.
            roomVotes = roomVotes == null ? null : new HashMap<>(roomVotes);
        }
        RoomListener window = roomWindow;
        // No rank is set without votes for the room, without a window, while this user does not
        // cast, or when this user has no entry.
        if (roomVotes == null || window == null || !casting) {
            return;
        }
        long self = MainUserData.getInstance().userId;
        Integer own = roomVotes.get(self);
        if (own == null) {
            return;
        }
        int rank = 1;
        // The rank is 1 plus the number of entries with strictly more votes, so ties share a rank.
        // Votes self 5, a 7, b 5 and c 9 give rank 3.
        for (Integer value : roomVotes.values()) {
            if (value > own) {
                rank++;
            }
        }
        window.setVoteRank(rank);
    }

    public void startLiveStreaming()
    {
        // The cast starts with video before the movie chooser opens.
        pushCastState(true);
        RoomListener window = roomWindow;
        if (window != null) {
            window.launchMovieChooser();
        }
    }

    public void postMovieFile()
    {
        RoomListener window = roomWindow;
        if (window != null) {
            // The attachment guard is set before the file chooser opens, and only when there is a
            // window.
            beginAttachment();
            window.launchFileChooser();
        }
    }

    private long handle()
    {
        return WelvorixLogic.getInstance().welvorixHandle;
    }

    /**
     * In a call the call screen's mute (the capture's muted) holds the voice back; in a room that
     * flag follows the hero's video size, so it holds nothing there.
     */
    public void sendAudioPacket(byte[] data, int length, boolean closed)
    {
        long handle = handle();
        if (handle != 0L && voiceCasting && !(callMode && CameraAudioCapture.INSTANCE.muted)) {
            AppUtils.welvorixNative.sendPacketAudioWelvorix(handle, data, length, closed, 1000L);
        }
    }

    public void sendHeroAudioPacket2(byte[] data, int length, int sampleRate, int channels, byte role, double level)
    {
        long handle = handle();
        // Hero packets go out only during this user's hero cast; a normal cast uses the other two
        // send methods and their flags.
        if (handle != 0L && heroCasting) {
            AppUtils.welvorixNative.sendPacketHeroAudioWelvorix(handle, data, length, 1000L, 1, channels, role);
        }
    }

    public void sendVideoPacket(byte[] data, int length)
    {
        long handle = handle();
        // Video packets go out only while videoCasting is set, so frames captured after the cast
        // ends are not sent.
        if (handle != 0L && videoCasting) {
            AppUtils.welvorixNative.sendPacketVideoWelvorix(handle, data, length, 1000L);
        }
    }

    public void sendHeroVideoPacket2(byte[] data, int length, byte role)
    {
        long handle = handle();
        if (handle != 0L && heroCasting) {
            AppUtils.welvorixNative.sendPacketHeroVideoWelvorix(handle, data, length, 1000L, role);
        }
    }

    //==================================================== relaying posts for pushes

    public void queueImagePost(long networkId, long roomId, int postId, P2P_IMAGE_TYPE type, long postBy, boolean encode)
    {
        // Image posts are queued with their type, so sendQueued sends their image data as well.
        queue(networkId, new QueuedPost(roomId, postId, type, postBy));
    }

    public void queuePost(boolean isPrivate, long networkId, long roomId, int postId, long postBy)
    {
        // Plain posts carry UNKNOWN, so only their completion data is sent.
        queue(networkId, new QueuedPost(roomId, postId, P2P_IMAGE_TYPE.UNKNOWN, postBy));
    }

    public void queuePostData(long networkId, long roomId, int postId)
    {
        queue(networkId, new QueuedPost(roomId, postId, P2P_IMAGE_TYPE.UNKNOWN, 0L));
    }

    private void queue(long networkId, QueuedPost post)
    {
        synchronized (queuedPosts) {
            // There is one list per network, made on first use, and posts keep the order in which
            // they were queued.
            ArrayList<QueuedPost> list = queuedPosts.get(networkId);
            if (list == null) {
                list = new ArrayList<>();
                queuedPosts.put(networkId, list);
            }
            list.add(post);
        }
    }

    /** A peer of the network is connected: the queued posts and their images go to it. */
    public void sendQueued(long networkId)
    {
        ArrayList<QueuedPost> list;
        synchronized (queuedPosts) {
            // The list is removed under the lock, so each queued post is sent at most once, even
            // when two connects come together.
            list = queuedPosts.remove(networkId);
        }
        if (list == null) {
            return;
        }
        LinkcastLogic link = LinkcastLogic.getInstance();
        HashMap<Long, ArrayList<Integer>> posts = new HashMap<>();
        for (QueuedPost post : list) {
            // Image data goes out first, post by post, while the ids are grouped by room for one
            // completion send per room.
            if (post.imageType != P2P_IMAGE_TYPE.UNKNOWN) {
                link.sendP2pImage(networkId, post.roomId, post.postId, post.imageType, post.postBy, false);
            }
            ArrayList<Integer> ids = posts.get(post.roomId);
            if (ids == null) {
                ids = new ArrayList<>();
                posts.put(post.roomId, ids);
            }
            ids.add(post.postId);
        }
        // Queued (room 1, post 5, POST), (room 1, post 6, UNKNOWN) and (room 2, post 3, UNKNOWN)
        // give one image send for post 5, then completion sends for room 1 with [5, 6] and room 2
        // with [3]. Rooms come in HashMap order.
        for (java.util.Map.Entry<Long, ArrayList<Integer>> entry : posts.entrySet()) {
            link.sendCompletionData(networkId, entry.getKey(), entry.getValue(), 0L);
        }
    }
}
