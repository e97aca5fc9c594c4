/*
 * Holds the one link session of the process and the state around it. connect and open create the
 * native engine handle against a server from the server list or the app's base URL, start the
 * audio/video sender thread and log in. onLogined then re-enters the open room's network, and
 * close tears everything down again. Engine callbacks (socket errors, relay activation, votes,
 * posted data requests) arrive on this object and act only on room networks held in networks.
 * welvorixHandle is the shared switch: every native call reads it first and does nothing while it
 * is 0.
 */
package core.net;

import app.callback.ChatLogListener;
import app.core.base.shared.callback.FileTransferListener;
import app.core.callback.NetworkCreatedListener;
import app.core.logic.CompletionLogic;
import app.net.ApiEndpoints;
import app.storage.Log;
import app.util.AppUtils;
import app.welvorix.WelvorixNative;
import app.welvorix.callback.FileSendTask;
import app.welvorix.callback.ServerListManager;
import app.welvorix.callback.StartupDataLoader;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.model.NetworkInfo;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SearchPublicRoomLogic;
import com.veldevo.welvorix.core.logic.SendMessageLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The session of the P2P link for the signed-in user: it owns the native welvorix instance (created
 * through WelvorixNative, driven by WelvorixWrapper and the app/welvorix tasks), the networks this
 * device entered, the room that is open now, and it answers the engine's callbacks that
 * PlatformWrapper passes on. There is one session per process; WelvorixLogic is the same object
 * seen as the app's facade.
 */
public class LinkcastLogic {

    /**
     * Delegates to WelvorixLogic.getInstance, so no instance is made here; the constructor below
     * is protected.
     */
    public static LinkcastLogic getInstance() {
        return WelvorixLogic.getInstance();
    }

    /**
     * Network kinds kept in networks: a room network entered by this device, and the shared main
     * networks that the public room search walks through.
     */
    public static final String NETWORK_ROOM = "ROOM";
    /**
     * isIgnoredNetwork treats MAIN entries as ignored for packets even though they sit in
     * networks, and stopSearching exits only entries of this kind.
     */
    public static final String NETWORK_MAIN = "MAIN";

    /**
     * Post types whose body carries an image that peers serve in parts.
     */
    public static final int POST_TYPE_IMAGE = 4;
    /**
     * toImageType maps POST_TYPE_IMAGE to POST and POST_TYPE_FILE to THUMBNAIL; any other type
     * gives UNKNOWN.
     */
    public static final int POST_TYPE_FILE = 29;

    /**
     * The server the link is made to.
     */
    public static String serverHost = "";
    /**
     * Both are set by open from the server string, e.g. "host:4000" gives host "host" and port
     * 4000.
     */
    public int serverPort = 0;

    /**
     * The server's session key (from the version check) and the key type the app speaks.
     */
    public String serverPublicKey = "";
    /**
     * Passed unchanged, together with serverPublicKey, to createWelvorix at every open.
     */
    public static final int SERVER_KEY_TYPE = 2;

    /**
     * The native welvorix instance, 0 while the link is closed.
     */
    public volatile long welvorixHandle = 0L;

    /**
     * The peer id ("&lt;userId&gt;" or "&lt;userId&gt;_&lt;name&gt;") and local address the open link was made with.
     */
    public String peerId = null;
    /**
     * connect compares both to decide whether the open link can be kept; localIp may be null, and
     * two nulls count as the same address.
     */
    public String localIp = null;

    /**
     * Set once the engine reports the login to its server, cleared when the link closes.
     */
    public volatile boolean isReady = false;

    /**
     * A phone number check asked for before the login; it runs from onLogined.
     */
    public volatile boolean pendingPhoneNumberCheck = false;

    /**
     * Set while the app works in the background for a push (relays), so the link is kept open.
     */
    public volatile boolean active = false;

    /**
     * The room that is open now, set by the room while it is entered.
     */
    public RoomLogic roomLogic = null;
    public CallLogic callLogic = null;
    public SearchPublicRoomLogic searchPublicRoomLogic = null;
    public SendMessageLogic sendMessageLogic = null;
    public StartupDataLoader startupDataLoader = null;
    public ChatLogListener chatLogListener = null;
    public FileTransferListener fileTransferListener = null;

    /**
     * Completion bookkeeping is delegated here: missing posted data, receive-data removals,
     * dropped fetches and image requests and sends.
     */
    public final CompletionLogic completionLogic = new CompletionLogic();

    /**
     * Networks this device is in, by id. Packets of any other network are ignored.
     */
    public final Map<Long, NetworkInfo> networks = Collections.synchronizedMap(new HashMap<Long, NetworkInfo>());
    /**
     * Cleared together with networks in close; exitNetwork removes an id from both.
     */
    public final List<Long> subNetworkIds = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * close cancels and nulls the timer, so it does not outlive the link.
     */
    public NetworkCreatedListener networkCreatedListener = null;
    public Timer networkCreateTimer = null;

    /**
     * Main network walk of the public room search.
     */
    public List<String> mainNetworkKeys = new ArrayList<String>();
    /**
     * stopSearching walks a copy of this list and then clears it.
     */
    public final List<Long> mainNetworkIds = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * -1 means no walk is under way; stopSearching resets both indexes to -1 but leaves
     * searchNetworkId, so the network found stays.
     */
    public int mainNetworkIndex = -1;
    public int searchIndex = -1;
    public long searchNetworkId = 0L;

    /**
     * The socket of the link failed; UdpTimeoutTask handles it once.
     */
    public final AtomicBoolean socketError = new AtomicBoolean(false);
    /**
     * onSocketException resets this to false each time it sets socketError, so the handler sees
     * each error as new.
     */
    public boolean socketErrorHandled = false;

    /**
     * Relay state reported by the engine.
     */
    public volatile boolean relayActive = false;
    /**
     * Both are cleared by close.
     */
    public volatile boolean relayPending = false;

    /**
     * Liveness of the link: a request is outstanding until the engine reports a receive.
     */
    public final AtomicBoolean waitingResponse = new AtomicBoolean(false);
    /**
     * Set to the current time by open and onLogined, so liveness is measured afresh for each link.
     */
    public final AtomicLong lastReceivedTime = new AtomicLong(0L);

    /**
     * Audio and video packets handed over by the engine wait here for the sender thread.
     */
    public final LinkedBlockingQueue<Long> avPacketQueue = new LinkedBlockingQueue<Long>();
    /**
     * Non-null while the sender thread runs; open and close start and stop it through
     * startAvPacketSender and stopAvPacketSender.
     */
    public Thread avPacketSender = null;

    /**
     * File parts being sent to peers: the latest request time per post, and the running tasks.
     */
    public final HashMap<String, Long> completionTimestamps = new HashMap<String, Long>();
    /**
     * Keys are roomId_postId_networkId_first_last and are handed to the FileSendTask; an identical
     * key already in the set blocks a second task. Both containers are used under a lock on
     * themselves in onPostedFileRequest.
     */
    public final HashSet<String> sendingFileTasks = new HashSet<String>();

    /**
     * Runs the logic's own background work (packet sends, tasks posted by callbacks) in order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Protected, so instances come from a subclass or this package; getInstance hands out the one
     * from WelvorixLogic.
     */
    protected LinkcastLogic() {
    }

    /**
     * The executor has one thread, so posted tasks run one at a time in the order posted;
     * FileSendTask goes this way.
     */
    public void post(Runnable task) {
        executor.execute(task);
    }

    public RoomLogic getCurrentRoomLogic() {
        return roomLogic;
    }

    /**
     * Opens the link for this user if it is not open yet. An open link made for another peer or
     * address is closed and opened again.
     */
    public synchronized void connect(String localIp, String peerId) {
        // The open handle is kept only when peer id and address both match; a null peerId never
        // matches, so connect(ip, null) always reopens.
        if (welvorixHandle != 0L) {
            boolean samePeer = peerId != null && peerId.equals(this.peerId);
            boolean sameAddress = (localIp == null) ? this.localIp == null : localIp.equals(this.localIp);
            if (samePeer && sameAddress) {
                return;
            }
            // close sets welvorixHandle to 0, which lets open pass its first check.
            close();
        }
        open(localIp, peerId);
    }

    /**
     * Creates and starts the native welvorix against a server taken from the server list, then
     * logs it in. The engine answers through onLogined.
     */
    public synchronized void open(String localIp, String peerId) {
        // open never replaces a running link; connect is the entry that does.
        if (welvorixHandle != 0L) {
            return;
        }
        WelvorixNative engine = AppUtils.welvorixNative;
        if (engine == null) {
            if (Log.isEnabled()) Log.error("LinkcastLogic", "open: no native engine.");
            return;
        }
        // The string is split on its last colon: "a.b:9000" gives host "a.b" and port 9000. A
        // string without a colon, or starting with one, falls back to the base URL.
        String server = ServerListManager.getInstance().takeServer();
        String host;
        int port;
        int separator = server.lastIndexOf(':');
        if (separator > 0) {
            host = server.substring(0, separator);
            port = Integer.parseInt(server.substring(separator + 1));
        } else {
            // Without a server list the link goes to the app's own server (its address setting
            // included, see ApiEndpoints).
            URI uri = URI.create(ApiEndpoints.BASE_URL);
            host = uri.getHost();
            // getPort gives -1 for a URL without a port, so the scheme default is used: 80 for
            // http, 443 for any other scheme.
            port = uri.getPort() > 0 ? uri.getPort() : ("http".equals(uri.getScheme()) ? 80 : 443);
        }
        // These are recorded before the engine is created, so they hold this attempt's values even
        // when createWelvorix fails and the handle stays 0.
        serverHost = host;
        serverPort = port;
        this.localIp = localIp;
        this.peerId = peerId;
        // The server relays packets, keeps the TSD handshakes and the relay; this device is known to
        // it by its peer id.
        long handle = engine.createWelvorix(host, host, peerId, port, serverPublicKey, SERVER_KEY_TYPE);
        if (handle == 0L) {
            if (Log.isEnabled()) Log.error("LinkcastLogic", "open: createWelvorix failed. host:" + host + ":" + port);
            return;
        }
        // The handle is published only after creation succeeds. The order is: handle set, sender
        // started, engine started, then login, whose answer arrives as onLogined.
        welvorixHandle = handle;
        // Liveness is measured from the opening, before any packet arrives.
        lastReceivedTime.set(System.currentTimeMillis());
        startAvPacketSender();
        engine.startWelvorix(handle);
        engine.loginWelvorix(handle);
    }

    /**
     * Stops the native welvorix and forgets the networks entered through it. The open room stays
     * the current room, so a later open can enter it again.
     */
    public synchronized void close() {
        long handle = welvorixHandle;
        if (handle == 0L) {
            return;
        }
        // The handle is cleared first, so the AV sender and every method that reads welvorixHandle
        // stop calling the engine before stopWelvorix runs with the saved copy.
        welvorixHandle = 0L;
        isReady = false;
        relayActive = false;
        relayPending = false;
        waitingResponse.set(false);
        // With networks empty, isIgnoredNetwork ignores every packet until networks are entered
        // again; roomLogic, peerId and localIp are left as they are.
        networks.clear();
        subNetworkIds.clear();
        // Interrupts the sender and releases every packet still queued.
        stopAvPacketSender();
        if (networkCreateTimer != null) {
            networkCreateTimer.cancel();
            networkCreateTimer = null;
        }
        // Called last with the saved handle, after the Java side has been reset.
        AppUtils.welvorixNative.stopWelvorix(handle);
    }

    /**
     * The engine logged in: rooms entered before the login are entered now, and a phone number
     * check that waited for the login runs.
     */
    public void onLogined() {
        // The login counts as a receive: the outstanding request is cleared and lastReceivedTime
        // restarted.
        isReady = true;
        waitingResponse.set(false);
        lastReceivedTime.set(System.currentTimeMillis());
        RoomLogic room = roomLogic;
        // Only a room with a network id above 0 is entered, with no forced, cluster or relay flag.
        if (room != null && room.getNetworkRoomId() > 0L) {
            enterNetwork(room.getNetworkRoomId(), false, false, false);
        }
        if (pendingPhoneNumberCheck) {
            // Cleared before the check runs, so each request runs it once.
            pendingPhoneNumberCheck = false;
            WelvorixLogic.getInstance().runPhoneNumberCheck();
        }
    }

    /**
     * Enters one room network. Entering a network already entered is passed on again, because the
     * engine uses it to look for peers once more.
     */
    public void enterNetwork(long networkId, boolean force, boolean cluster, boolean relay) {
        long handle = welvorixHandle;
        // Nothing is recorded while the link is closed, so networks holds only ids entered on the
        // current handle.
        if (handle == 0L || networkId <= 0L) {
            return;
        }
        // An existing entry, even one of kind MAIN, is kept as it is; only a new id is added, as
        // ROOM.
        if (!networks.containsKey(networkId)) {
            networks.put(networkId, new NetworkInfo(networkId, NETWORK_ROOM, false));
        }
        AppUtils.welvorixNative.enterNetworkWelvorix(handle, networkId, force, cluster, relay);
    }

    public void exitNetwork(long networkId) {
        // The id leaves the local collections even while the link is closed; the native exit runs
        // only with an open handle and a positive id. The boxed value makes the list remove by
        // element.
        networks.remove(networkId);
        subNetworkIds.remove(Long.valueOf(networkId));
        long handle = welvorixHandle;
        if (handle != 0L && networkId > 0L) {
            AppUtils.welvorixNative.exitNetworkWelvorix(handle, networkId);
        }
    }

    /**
     * Packets are handled only for the room networks this device is in.
     */
    public boolean isIgnoredNetwork(long networkId) {
        // An id entered through enterNetwork gives a ROOM entry and is handled; an unknown id or a
        // MAIN entry returns true.
        NetworkInfo info = networks.get(networkId);
        return info == null || NETWORK_MAIN.equals(info.kind);
    }

    /**
     * Makes sure the link is open and the call network entered; without a peer in it yet, the
     * engine is asked to connect through the server.
     */
    public void checkConnection(boolean force, long networkId, long peerUserId) {
        long handle = welvorixHandle;
        if (handle == 0L) {
            // With no peer id remembered, the user's id as a string becomes the peer id; connect
            // runs synchronously, so the handle is read again after it.
            connect(localIp, peerId != null ? peerId : String.valueOf(MainUserData.getInstance().userId));
            handle = welvorixHandle;
            if (handle == 0L) {
                return;
            }
        }
        enterNetwork(networkId, force, false, false);
        // Only for a positive peerUserId: when the engine counts no peers in the network,
        // forceTsdServerConnection is called; peerUserId 0 skips the count.
        if (peerUserId > 0L && AppUtils.welvorixNative.getPeersNumWelvorix(handle, networkId, (byte) 2) == 0) {
            AppUtils.welvorixNative.forceTsdServerConnection(handle);
        }
    }

    /**
     * Keeps the link in use for background work, such as relaying posts for a push, even when no
     * room is open.
     */
    public void setActive(boolean active) {
        this.active = active;
        // A RoomLogic(true) is made only when no room is set; setActive(false) leaves it, and a
        // non-null roomLogic makes onSocketException reconnect.
        if (active && roomLogic == null) {
            roomLogic = new RoomLogic(true);
        }
    }

    /**
     * Ends the walk over the main networks; the network it found, if any, stays the one searched
     * (resetSearchState ends the whole search).
     */
    public void stopSearching() {
        // Ids missing from networks or not of kind MAIN are not exited, but every id is dropped
        // from mainNetworkIds below.
        for (Long mainId : new ArrayList<Long>(mainNetworkIds)) {
            NetworkInfo info = networks.get(mainId);
            if (info != null && NETWORK_MAIN.equals(info.kind)) {
                exitNetwork(mainId);
            }
        }
        mainNetworkIds.clear();
        mainNetworkKeys.clear();
        mainNetworkIndex = -1;
        searchIndex = -1;
    }

    /**
     * The socket of the link failed: the link is closed, and reopened with the same peer once the
     * error is not a permanent one.
     */
    public void onSocketException(String message, int errorCode) {
        if (Log.isEnabled()) Log.error("LinkcastLogic", "onSocketException: " + message + " code:" + errorCode);
        // Sets the flag UdpTimeoutTask reads and clears socketErrorHandled so that task treats the
        // error as new.
        socketError.set(true);
        socketErrorHandled = false;
        // Copied before close, which keeps both fields, and used for the reconnect.
        String peer = peerId;
        String address = localIp;
        close();
        // The link is reopened only while it is still needed, for background work or a room;
        // connect then opens afresh because close zeroed the handle.
        if (peer != null && (active || roomLogic != null)) {
            connect(address, peer);
        }
    }

    /**
     * The relay came up after it had been asked for: the open room enters its network again so
     * that peers behind the relay are found.
     */
    public void onRelayActivated() {
        RoomLogic room = roomLogic;
        if (room != null && room.getNetworkRoomId() > 0L) {
            // Unlike the plain entry in onLogined, this one is forced and has relay set.
            enterNetwork(room.getNetworkRoomId(), true, false, true);
        }
    }

    /**
     * True when the posted data of this type (8: image, 30: file) is stored on this device.
     */
    public boolean hasPostedData(long roomId, int postId, byte dataType) {
        // Uses getPostedDataPath, so it checks the same file the request handlers read.
        String path = getPostedDataPath(roomId, postId, dataType);
        return path != null && new File(path).isFile();
    }

    public String getPostedDataPath(long roomId, int postId, byte dataType) {
        // Joins the app's base directory and CommonVariable's service path for room, post and data
        // type as plain strings.
        return AppUtils.getBaseDir() + CommonVariable.getServicePath(roomId, postId, dataType);
    }

    /**
     * A peer asks for parts of a file post. index and indexEnd are the first and last part (-1 for
     * "to the end"); the parts are sent by a FileSendTask unless the same request runs already.
     */
    public void onPostedFileRequest(long roomId, int postId, long networkId, long rootUserId, String index,
                                    String indexEnd, long fileHash) {
        // A missing file is reported to completion for the asking network and rootUserId, and
        // nothing is sent.
        String path = getPostedDataPath(roomId, postId, (byte) 30);
        if (path == null || !new File(path).isFile()) {
            completionLogic.onPostedDataMissing(networkId, postId, rootUserId);
            return;
        }
        long totalSize = new File(path).length();
        int partSize = WelvorixLogic.FILE_PART_SIZE;
        // Rounds up: with a part size of 1000, a 2500-byte file has 3 parts (0 to 2). An empty
        // file has 0 parts, so last becomes -1 and the method returns below.
        int parts = (int) ((totalSize + partSize - 1) / partSize);
        int first = parseIndex(index, 0);
        // A missing, blank, negative or non-numeric index falls back, first to 0 and last to the
        // final part. With 3 parts, indexEnd "7" is clamped to 2; index "3" then exceeds last and
        // nothing is sent.
        int last = parseIndex(indexEnd, parts - 1);
        if (last < 0 || last >= parts) {
            last = parts - 1;
        }
        if (first < 0 || first > last) {
            return;
        }
        // Example: first 1 and last 2 give indexes {1, 2}.
        int[] indexes = new int[last - first + 1];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = first + i;
        }
        String key = roomId + "_" + postId;
        long timestamp = System.currentTimeMillis();
        // The latest request time for the post is stored whether or not a task is started, and is
        // passed to the task as well.
        synchronized (completionTimestamps) {
            completionTimestamps.put(key, timestamp);
        }
        // The key includes network and range, so the same post asked by another network or for
        // another range gets its own task; add returns false for an identical running key.
        String taskKey = key + "_" + networkId + "_" + first + "_" + last;
        synchronized (sendingFileTasks) {
            if (!sendingFileTasks.add(taskKey)) {
                return;
            }
        }
        // The byte offset starts at the first part: first 2 with part size 1000 gives 2000. The
        // task runs on the executor behind earlier posted work.
        post(new FileSendTask(WelvorixLogic.getInstance(), roomId, postId, indexes, key, timestamp, 30, fileHash,
                (long) first * partSize, totalSize, taskKey));
    }

    /**
     * The whole content of a stored file, or null when it cannot be read.
     */
    public static byte[] readFile(String path) {
        // try-with-resources closes the stream; any IOException, a missing file included, returns
        // null rather than partial data.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (java.io.IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    private static int parseIndex(String value, int fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            // Negative numbers count as absent: "-1" returns the fallback, which is how "to the
            // end" is expressed.
            return parsed < 0 ? fallback : parsed;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * A peer asks for an image post. The stored image is sent in parts to the network the request
     * came from.
     */
    public void onPostedImageRequest(long roomId, int postId, long networkId, int imageType, long rootUserId,
                                     String index, String indexEnd, long imageHash, boolean hasCirculation) {
        // The whole image is read into memory before it is split.
        String path = getPostedDataPath(roomId, postId, (byte) 8);
        byte[] data = readFile(path);
        if (data == null) {
            completionLogic.onPostedDataMissing(networkId, postId, rootUserId);
            return;
        }
        RoomLogic.P2P_IMAGE_TYPE type = RoomLogic.P2P_IMAGE_TYPE.indexOf(imageType);
        int partSize = WelvorixLogic.IMAGE_PART_SIZE;
        // Example with a part size of 1000: a 2500-byte image gives 3 parts; index "1" and no
        // indexEnd send part 1 (bytes 1000 to 1999) and part 2 (bytes 2000 to 2499).
        int parts = data.length / partSize + 1;
        int first = parseIndex(index, 0);
        int last = parseIndex(indexEnd, parts - 1);
        // Only last is clamped; a first beyond last leaves the loop empty.
        if (last >= parts) {
            last = parts - 1;
        }
        for (int i = first; i <= last; i++) {
            int start = i * partSize;
            int end = Math.min(start + partSize, data.length);
            byte[] part = java.util.Arrays.copyOfRange(data, start, end);
            // Each part carries its index and the full data length; a false result stops the rest
            // of the range.
            if (!WelvorixLogic.sendImageData(WelvorixLogic.getInstance(), roomId, postId, i, part, networkId, type, -1, 0,
                    data.length)) {
                break;
            }
        }
    }

    /**
     * The sender of a file stops serving it for reclaim: the receive completion is dropped.
     */
    public void onPostedFileCancelRequestForReclaim(long roomId, int postId, long userId) {
        completionLogic.removeReceiveFileData(roomId, postId, userId);
    }

    /**
     * Same as the file case, for image receive data.
     */
    public void onPostedImageCancelRequestForReclaim(long roomId, int postId, long userId) {
        completionLogic.removeReceiveImageData(roomId, postId, userId);
    }

    /**
     * The fetch of a file post was given up (the room was told by the completion): the parts
     * received so far are dropped.
     */
    public void onPostRemoved(long roomId, int postId) {
        // Only fetch data of the file kind is dropped.
        completionLogic.dropFetch(roomId, postId, CompletionLogic.DATA_FILE);
    }

    /**
     * Sends the posts this device holds to the peer that asked for them; posts not held here go
     * to completion. The native listener reports the end of the send.
     */
    public void sendCompletionData(long networkId, long roomId, Collection<Integer> postIds, long listener) {
        long handle = welvorixHandle;
        // Nothing is sent while the link is closed or for an empty id collection, so the listener
        // gets no report from here.
        if (handle == 0L || postIds.isEmpty()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // Example: room 5 with posts 3 and 7 gives room_id 5 and post_ids "3,7", a
            // comma-joined string in the collection's order, not a JSON array.
            body.put("room_id", roomId);
            StringBuilder ids = new StringBuilder();
            for (Integer postId : postIds) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(postId);
            }
            body.put("post_ids", ids.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        AppUtils.welvorixNative.sendPacketNonPossessionWelvorix(handle, networkId, body.toString(), listener);
    }

    /**
     * Asks the peers of a network for an image that is not shown in an open room.
     */
    public void requestImage(long networkId, long roomId, int postId, RoomLogic.P2P_IMAGE_TYPE imageType,
                             long postBy, boolean force) {
        // Delegates fully; unlike sendP2pImage, no network is entered here.
        completionLogic.requestImage(networkId, roomId, postId, imageType, postBy, force);
    }

    /**
     * Relays one post of a room to the peers of a network: the post is queued for the engine's
     * image completion when its data is held here.
     */
    public void sendP2pImage(long networkId, long roomId, int postId, RoomLogic.P2P_IMAGE_TYPE imageType,
                             long postBy, boolean force) {
        // Marks the link as in use (making a RoomLogic when none is set), then enters the network
        // before completion is asked to send; force only affects the entry.
        setActive(true);
        enterNetwork(networkId, force, false, false);
        completionLogic.sendImage(networkId, roomId, postId, imageType, postBy);
    }

    /**
     * Ballots of a room's vote, by user id; a vote packet replaces the ballots of its senders.
     */
    public final HashMap<Long, Map<Long, Integer>> votes = new HashMap<Long, Map<Long, Integer>>();

    /**
     * The post's content holds a "ballots" field that is itself a JSON string of user id to value,
     * parsed a second time. Each id overwrites its earlier ballot in the room's map and ids not in
     * the packet keep theirs: {"12":1} sets user 12 to 1.
     */
    public void onPacketVote(long networkId, String body) {
        if (isIgnoredNetwork(networkId)) {
            return;
        }
        ChatLogData data = analyzePostBody(body);
        if (data == null) {
            return;
        }
        try {
            JSONObject ballots = new JSONObject(new JSONObject(data.getPostContent()).getString("ballots"));
            synchronized (votes) {
                Map<Long, Integer> roomVotes = votes.get(data.getRoomId());
                if (roomVotes == null) {
                    roomVotes = new HashMap<Long, Integer>();
                    votes.put(data.getRoomId(), roomVotes);
                }
                java.util.Iterator<String> keys = ballots.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    roomVotes.put(Long.parseLong(key), ballots.getInt(key));
                }
            }
            RoomLogic room = roomLogic;
            // Only the open room with the same id and a listener is told; votes for other rooms
            // are stored silently.
            if (room != null && room.getRoomId() == data.getRoomId() && room.roomListener != null) {
                room.roomListener.onChatLogUpdated(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the membership type of this user in the open room, as a room event push tells; the
     * stored rooms are changed by the push handler itself.
     */
    public void setClientType(long roomId, SettingRoomLogic.CLIENT_TYPE clientType) {
        // Nothing happens when no room or another room is open.
        RoomLogic room = roomLogic;
        if (room != null && room.getRoomId() == roomId) {
            room.clientStates.setClientType(roomId, clientType);
        }
    }

    /**
     * Sends a text post to a room.
     */
    public void postMessage(long roomId, String text, long networkId, long pendingPostAt, int textSize,
                            boolean masked, long deleteTimer, int deleteType) {
        // The remaining arguments are fixed at 0, 0L and nulls.
        WelvorixLogic.getInstance().postMessage(roomId, 0, text, networkId, pendingPostAt, textSize, masked, deleteTimer,
                deleteType, 0L, null, null);
    }

    /**
     * Parses a post body the engine received: URL-encoded JSON of one post. Returns null when the
     * body is not a post.
     */
    public static ChatLogData analyzePostBody(String body) {
        // Null or empty returns null without decoding; a decode or JSON error also returns null
        // after printing the stack trace.
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            return ChatLogData.fromJSON(new JSONObject(AppUtils.decodeBody(body)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The image kind a post type carries: images come as posts, files as thumbnails.
     */
    public static RoomLogic.P2P_IMAGE_TYPE toImageType(int postType) {
        switch (postType) {
            case POST_TYPE_IMAGE:
                return RoomLogic.P2P_IMAGE_TYPE.POST;
            case POST_TYPE_FILE:
                return RoomLogic.P2P_IMAGE_TYPE.THUMBNAIL;
            default:
                return RoomLogic.P2P_IMAGE_TYPE.UNKNOWN;
        }
    }

    private void startAvPacketSender() {
        // A second call while a sender exists does nothing.
        if (avPacketSender != null) {
            return;
        }
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    long packet;
                    try {
                        // take blocks until a packet arrives; an interrupt from stopAvPacketSender
                        // ends the loop.
                        packet = avPacketQueue.take();
                    } catch (InterruptedException e) {
                        break;
                    }
                    // The handle is read for each packet, so a packet taken after close is only
                    // released.
                    long handle = welvorixHandle;
                    try {
                        if (handle != 0L) {
                            AppUtils.welvorixNative.sendPacketUDPTransmission(handle, packet);
                        }
                    } finally {
                        // Each packet is released after the send attempt, even when the send
                        // throws.
                        AppUtils.welvorixNative.releaseRecyclablePacket(packet);
                    }
                }
            }
        }, "AVPacketSender");
        // A daemon thread does not keep the process alive.
        sender.setDaemon(true);
        avPacketSender = sender;
        sender.start();
    }

    private void stopAvPacketSender() {
        Thread sender = avPacketSender;
        // The field is cleared before the interrupt, so a later startAvPacketSender makes a new
        // thread.
        avPacketSender = null;
        if (sender != null) {
            sender.interrupt();
        }
        Long packet;
        // Packets still queued are released here; one the old thread already took is released by
        // that thread's finally block.
        while ((packet = avPacketQueue.poll()) != null) {
            AppUtils.welvorixNative.releaseRecyclablePacket(packet);
        }
    }
}
