/*
 * Coordinates fetching and serving room posts between peers. Per-room CompletionData,
 * ImageCompletionData and FileCompletionData objects track what is awaited or offered, while
 * images and files arrive as numbered parts gathered under a "roomId_postId_type" key. A check
 * query comes first. A positive answer records a Fetch and asks for all parts, the first stored
 * part opens a SplitDataStore with a reclaim timer, and the last part is assembled, written to
 * disk and reported to the open room. Each map is guarded by locking on itself, and ended
 * completions are closed on a separate thread.
 */
package app.core.logic;

import app.main.client.core.logic.RoomListener;
import app.friend.invite.dialog.FileDataManager;
import app.storage.Log;
import app.stream.split.CompletionCallback;
import app.stream.split.SplitDataStore;
import app.stream.split.SplitReclaimTask;
import app.util.AppUtils;
import app.welvorix.callback.CompletionSender;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.sdk.client.logic.CompletionNotifier;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.completion.FileCompletionData;
import com.veldevo.welvorix.core.completion.ImageCompletionData;
import com.veldevo.welvorix.core.completion.SplitDataStoreCollection;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Completion of posts between the peers of a room: the posts this device waits for (CompletionData),
 * the images and files it fetches in parts or serves (ImageCompletionData, FileCompletionData), and
 * the parts of each fetch (SplitDataStore), asked for again when some stay missing.
 */
public class CompletionLogic implements CompletionSender, CompletionNotifier, RoomListener {

    /**
     * Data types of the parts: image (8) and file (30), as the posted data queries name them.
     */
    public static final byte DATA_IMAGE = 8;
    public static final byte DATA_FILE = 30;

    /**
     * How often missing parts are looked for.
     */
    public static final long RECLAIM_INTERVAL = 2000L;

    /**
     * One CompletionData per room, keyed by room id, holding every post id still awaited in that
     * room.
     */
    public final HashMap<Long, CompletionData> receiveData = new HashMap<Long, CompletionData>();
    /**
     * Post ids this device serves, per room; removing the last id also removes the room key, so a
     * present key holds at least one id.
     */
    public final HashMap<Long, HashSet<Integer>> sendData = new HashMap<Long, HashSet<Integer>>();
    /**
     * Image and file completions by room id, one map each for fetching and for serving; every map
     * is locked on itself when read or changed.
     */
    public final HashMap<Long, ImageCompletionData> receiveImages = new HashMap<Long, ImageCompletionData>();
    public final HashMap<Long, ImageCompletionData> sendImages = new HashMap<Long, ImageCompletionData>();
    public final HashMap<Long, FileCompletionData> receiveFiles = new HashMap<Long, FileCompletionData>();
    public final HashMap<Long, FileCompletionData> sendFiles = new HashMap<Long, FileCompletionData>();

    /**
     * Parts being fetched, by "roomId_postId_type", with where they come from.
     */
    public final SplitDataStoreCollection stores = new SplitDataStoreCollection();
    /**
     * Received part bytes per key, sorted by part index so assembly joins them in order; a key is
     * present here exactly while its store is.
     */
    public final HashMap<String, TreeMap<Integer, byte[]>> parts = new HashMap<String, TreeMap<Integer, byte[]>>();
    /**
     * The source of each key's parts, recorded on the first positive check answer and removed
     * together with the store or by dropFetch.
     */
    public final HashMap<String, Fetch> fetches = new HashMap<String, Fetch>();

    /**
     * Where the parts of one fetch come from.
     */
    public static class Fetch {
        public final long roomId;
        public final int postId;
        public final long networkId;
        public final long holderUserId;
        /**
         * The image type index sent in image part requests; file fetches record 0, and file
         * reclaims do not read it.
         */
        public final int imageType;

        public Fetch(long roomId, int postId, long networkId, long holderUserId, int imageType) {
            this.roomId = roomId;
            this.postId = postId;
            this.networkId = networkId;
            this.holderUserId = holderUserId;
            this.imageType = imageType;
        }
    }

    /**
     * For example, room 12, post 7 and DATA_IMAGE give "12_7_8"; the same post fetched as a file
     * uses a different key.
     */
    public static String storeKey(long roomId, int postId, byte type) {
        return roomId + "_" + postId + "_" + type;
    }

    /**
     * A handle of 0 is treated throughout as having none: every query below is skipped while it is
     * 0.
     */
    private static long handle() {
        return WelvorixLogic.getInstance().welvorixHandle;
    }

    /**
     * Returns null unless the current room is the one asked for, so callbacks for other rooms
     * update no UI.
     */
    private static RoomLogic openRoom(long roomId) {
        RoomLogic room = WelvorixLogic.getInstance().getCurrentRoomLogic();
        return room != null && room.getRoomId() == roomId ? room : null;
    }

    // ---------------------------------------------------------------------------------------
    // posts waited for
    // ---------------------------------------------------------------------------------------

    public void addReceivePostIds(long roomId, long networkId, Collection<Integer> postIds) {
        CompletionData data;
        // Get-or-create happens under the lock, so two callers for one room share one
        // CompletionData; the ids are added after the lock, from a copied list.
        synchronized (receiveData) {
            data = receiveData.get(roomId);
            if (data == null) {
                data = new CompletionData(this, roomId, networkId, CompletionData.TYPE.RECEIVE);
                data.gcmEnabled = true;
                receiveData.put(roomId, data);
            }
        }
        data.addPostIds(new ArrayList<Integer>(postIds));
    }

    public void markReceived(long roomId, int postId) {
        CompletionData data;
        synchronized (receiveData) {
            data = receiveData.get(roomId);
        }
        if (data == null) {
            return;
        }
        data.removePostId(postId);
        // When the last awaited post of the room has arrived, the whole room completion ends as
        // completed and leaves receiveData.
        if (data.getPostIds().isEmpty()) {
            finishCompletion(roomId);
        }
    }

    public void onPeerAdded(long networkId) {
        // Matching completions are gathered under the lock and told after it, so their callbacks
        // never run while receiveData is held. Every image fetch is re-queried whatever network it
        // uses.
        ArrayList<CompletionData> waiting = new ArrayList<CompletionData>();
        synchronized (receiveData) {
            for (CompletionData data : receiveData.values()) {
                if (data.peerId == networkId) {
                    waiting.add(data);
                }
            }
        }
        for (CompletionData data : waiting) {
            data.onPeerAdded();
        }
        ArrayList<ImageCompletionData> images;
        synchronized (receiveImages) {
            images = new ArrayList<ImageCompletionData>(receiveImages.values());
        }
        for (ImageCompletionData image : images) {
            image.requeryAll();
        }
    }

    @Override
    public void finishCompletion(long roomId) {
        endReceive(roomId, CompletionData.STATE.COMPLETED);
    }

    @Override
    public void failCompletion(long roomId) {
        endReceive(roomId, CompletionData.STATE.FAILURE);
    }

    @Override
    public void onSendFailed(long roomId) {
        endReceive(roomId, CompletionData.STATE.FAILURE);
    }

    private void endReceive(long roomId, CompletionData.STATE state) {
        // Removal under the lock lets only one caller end a room: a second finish, fail or send
        // failure for it finds null and returns.
        final CompletionData data;
        synchronized (receiveData) {
            data = receiveData.remove(roomId);
        }
        if (data == null) {
            return;
        }
        // The completion is marked inactive and given its end state before closeLater closes it on
        // another thread.
        data.active = false;
        data.setState(state);
        closeLater(data);
    }

    /**
     * Completions wait for their running requests when closed, so they are closed off the caller's
     * thread.
     */
    private static void closeLater(final CompletionCallback completion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                completion.close();
            }
        }, "CompletionClose").start();
    }

    /**
     * Nobody is woken by a push for their own posts: the push skips this user.
     */
    @Override
    public HashSet<Long> getIgnoreList(long roomId, HashSet<Integer> postIds) {
        HashSet<Long> ignore = new HashSet<Long>();
        ignore.add(MainUserData.getInstance().userId);
        return ignore;
    }

    // ---------------------------------------------------------------------------------------
    // posts served
    // ---------------------------------------------------------------------------------------

    public void addSendData(long roomId, int postId) {
        // Creating the set and adding to it is one locked step, so concurrent adds for a new room
        // never make two sets.
        synchronized (sendData) {
            HashSet<Integer> postIds = sendData.get(roomId);
            if (postIds == null) {
                postIds = new HashSet<Integer>();
                sendData.put(roomId, postIds);
            }
            postIds.add(postId);
        }
    }

    public void removeSendData(long roomId, int postId) {
        synchronized (sendData) {
            HashSet<Integer> postIds = sendData.get(roomId);
            if (postIds != null) {
                postIds.remove(postId);
                if (postIds.isEmpty()) {
                    sendData.remove(roomId);
                }
            }
        }
    }

    public void removeAllSendData(long roomId) {
        synchronized (sendData) {
            sendData.remove(roomId);
        }
    }

    /**
     * Serves an image post of a room to its peers: it is kept as a send entry until a peer took it.
     */
    public void sendImage(long networkId, long roomId, int postId, RoomLogic.P2P_IMAGE_TYPE imageType, long postBy) {
        ImageCompletionData data;
        synchronized (sendImages) {
            data = sendImages.get(roomId);
            if (data == null) {
                // The room's send completion takes postBy and imageType from its first post only;
                // later posts add entries with their own type.
                data = new ImageCompletionData(this, roomId, postBy, imageType,
                        ImageCompletionData.TYPE.SEND_IMAGE_GCM, false);
                sendImages.put(roomId, data);
            }
        }
        data.addEntry(postId, imageType, System.currentTimeMillis());
    }

    public void removeSendImageData(long roomId, int postId, boolean forceFinish) {
        ImageCompletionData data;
        synchronized (sendImages) {
            data = sendImages.get(roomId);
        }
        if (data == null) {
            return;
        }
        // The post is marked complete; forceFinish also drops its entry, and once no entries
        // remain the room's send completion is removed and closed.
        data.markComplete(postId);
        if (forceFinish) {
            data.removeEntry(postId);
        }
        if (data.hasNoEntries()) {
            removeAllSendImageData(roomId);
        }
    }

    public void removeAllSendImageData(long roomId) {
        ImageCompletionData data;
        synchronized (sendImages) {
            data = sendImages.remove(roomId);
        }
        if (data != null) {
            closeLater(data);
        }
    }

    public void removeSendFileData(long roomId, int postId, boolean forceFinish) {
        FileCompletionData data;
        synchronized (sendFiles) {
            data = sendFiles.get(roomId);
        }
        if (data == null) {
            return;
        }
        // Same steps as for images: the post is completed, optionally removed, and the room's send
        // completion goes once its post map is empty.
        data.completePost(postId);
        if (forceFinish) {
            data.removePost(postId);
        }
        if (data.isPostMapEmpty()) {
            removeAllSendFileData(roomId);
        }
    }

    public void removeAllSendFileData(long roomId) {
        FileCompletionData data;
        synchronized (sendFiles) {
            data = sendFiles.remove(roomId);
        }
        if (data != null) {
            closeLater(data);
        }
    }

    /**
     * The sends still open for a room start over, now that its network was entered again.
     */
    public void retrySendData(long roomId, long networkId) {
        ImageCompletionData images;
        synchronized (sendImages) {
            images = sendImages.get(roomId);
        }
        if (images != null) {
            images.requeryAll();
        }
        FileCompletionData files;
        synchronized (sendFiles) {
            files = sendFiles.get(roomId);
        }
        if (files != null) {
            for (int postId : files.getPostIds()) {
                files.markSent(postId);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // images fetched
    // ---------------------------------------------------------------------------------------

    /**
     * Asks the peers of a network whether they hold an image post; an answer leads to the request
     * of its parts.
     */
    public void requestImage(long networkId, long roomId, int postId, RoomLogic.P2P_IMAGE_TYPE imageType,
                             long postBy, boolean force) {
        ImageCompletionData data;
        synchronized (receiveImages) {
            data = receiveImages.get(roomId);
            if (data == null) {
                data = new ImageCompletionData(this, roomId, postBy, imageType, ImageCompletionData.TYPE.RECEIVE_IMAGE,
                        false);
                receiveImages.put(roomId, data);
            }
        }
        // A post that already has an entry is not queried again unless force is set; with force
        // its entry is added again with the current time.
        if (data.hasEntry(postId) && !force) {
            return;
        }
        data.addEntry(postId, imageType, System.currentTimeMillis());
        long handle = handle();
        // The entry is recorded before this check, so a post stays tracked even when no query can
        // be sent yet.
        if (handle == 0L || networkId <= 0L) {
            return;
        }
        // Thumbnails use the file-thumbnail check and all other types the image check; both carry
        // the type's index.
        if (imageType == RoomLogic.P2P_IMAGE_TYPE.THUMBNAIL) {
            AppUtils.welvorixNative.sendQueryPostedFileThumbnailCheckWelvorix(handle, networkId, roomId, postId,
                    imageType.getIndex());
        } else {
            AppUtils.welvorixNative.sendQueryPostedImageCheckWelvorix(handle, networkId, roomId, postId,
                    imageType.getIndex());
        }
        data.requeryAll();
    }

    /**
     * Answers carry no room id, so every room's fetch is searched for the post id and the first
     * room that has it is used.
     */
    private ImageCompletionData findReceiveImage(int postId) {
        synchronized (receiveImages) {
            for (ImageCompletionData data : receiveImages.values()) {
                if (data.hasEntry(postId)) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * A peer answered that it holds the image (result above 0). All its parts are requested from
     * that peer; the first part that comes tells how many there are.
     */
    public void onResponsePostedImageCheck(long networkId, long holderUserId, int postId, int result) {
        ImageCompletionData data = findReceiveImage(postId);
        // A result of 0 or less means this peer gives no image, and nothing is recorded.
        if (data == null || result <= 0) {
            return;
        }
        data.onAnswerReceived(postId);
        int imageType = data.getImageType(postId);
        String key = storeKey(data.roomId, postId, DATA_IMAGE);
        synchronized (stores) {
            // The first answering peer becomes the source and later answers keep that Fetch,
            // although each answer still sends its own request for all parts.
            if (!fetches.containsKey(key)) {
                fetches.put(key, new Fetch(data.roomId, postId, networkId, holderUserId, imageType));
            }
        }
        long handle = handle();
        if (handle != 0L) {
            AppUtils.welvorixNative.sendTargetQueryPostedImageRequestWelvorix(handle, networkId, holderUserId,
                    data.roomId, postId, imageType, 0, -1);
        }
        data.refreshEntry(postId);
    }

    /**
     * Runs with the stores lock held by storePart. The reclaim task is scheduled with a first
     * delay and a repeat period of RECLAIM_INTERVAL each, so it first runs about 2 s after the
     * first part and then every 2 s until the timer is cancelled.
     */
    private void openStore(String key, int total, byte type) {
        SplitDataStore store = new SplitDataStore(key, total, type);
        stores.put(key, store);
        parts.put(key, new TreeMap<Integer, byte[]>());
        store.timer.schedule(new SplitReclaimTask(store), RECLAIM_INTERVAL, RECLAIM_INTERVAL);
    }

    /**
     * Asks the holder of a fetch again for the parts min..max (max -1: min only).
     */
    public void sendReclaimQuery(String key, int min, int max, byte type, long timestamp) {
        Fetch fetch;
        synchronized (stores) {
            fetch = fetches.get(key);
        }
        long handle = handle();
        if (fetch == null || handle == 0L) {
            return;
        }
        // A max below 0 asks for one part: min 5 with max -1 sends 5 to 5; otherwise min to max is
        // sent as given.
        int last = max < 0 ? min : max;
        // Image parts are asked again of the recorded holder, file parts of the fetch's network
        // with the caller's timestamp.
        if (type == DATA_IMAGE) {
            AppUtils.welvorixNative.sendTargetQueryPostedImageRequestWelvorix(handle, fetch.networkId,
                    fetch.holderUserId, fetch.roomId, fetch.postId, fetch.imageType, min, last);
        } else {
            AppUtils.welvorixNative.sendQueryPostedFileRequestWelvorix(handle, fetch.networkId, fetch.roomId,
                    fetch.postId, min, last, timestamp);
        }
    }

    /**
     * An image data packet: its parts are taken out by the engine and stored through storeImageData.
     */
    public void onPacketImageData(byte type, long roomId, long userId, int postId, byte[] data, byte[] hash) {
        ImageCompletionData image;
        synchronized (receiveImages) {
            image = receiveImages.get(roomId);
        }
        // The room's completion notes the packet before parsing, and does so even when no handle
        // is left to parse it.
        if (image != null) {
            image.onPacketReceived(postId);
        }
        long handle = handle();
        if (handle != 0L) {
            AppUtils.welvorixNative.parseDataCompletionLogic(this, handle, type, data);
        }
    }

    public void onPacketFileData(byte type, long roomId, long userId, int postId, byte[] data, byte[] hash) {
        FileCompletionData file;
        synchronized (receiveFiles) {
            file = receiveFiles.get(roomId);
        }
        // Same order as for images: the room's file completion notes the packet first, then the
        // engine parses it.
        if (file != null) {
            file.onPacketReceived(postId);
        }
        long handle = handle();
        if (handle != 0L) {
            AppUtils.welvorixNative.parseDataCompletionLogic(this, handle, type, data);
        }
    }

    /**
     * One part of an image (totalSize: the whole image's, as its sender gives it). When every part is
     * here the image is written to its post's path and the post is complete.
     */
    public void storeImageData(long roomId, long networkId, int postId, int index, long rootUserId, long totalSize,
                               int imageType, byte[] data) {
        String key = storeKey(roomId, postId, DATA_IMAGE);
        // The count is totalSize / IMAGE_PART_SIZE + 1; for example, with a part size of 1000 a
        // 2500-byte image counts 3 parts. The count only matters for the part that opens the
        // store.
        byte[] whole = storePart(key, index, data, (int) (totalSize / WelvorixLogic.IMAGE_PART_SIZE + 1), DATA_IMAGE);
        if (whole == null) {
            return;
        }
        writeData(roomId, postId, DATA_IMAGE, whole);
        // the rows show it from its thumbnail path, the viewer opens a posted image from its param path
        FileDataManager files = CommonVariable.getInstance().fileStore;
        // The post paths start with the base directory; its length is cut off before the paths are
        // passed to writeFile.
        int base = AppUtils.getBaseDir().length();
        writeFile(files.getThumbPath(roomId, postId).substring(base), whole);
        // Only POST-type images also get the param path; other types are written to the thumbnail
        // path alone.
        if (imageType == RoomLogic.P2P_IMAGE_TYPE.POST.getIndex()) {
            writeFile(files.getParamPath(roomId, postId).substring(base), whole);
        }
        ImageCompletionData image;
        synchronized (receiveImages) {
            image = receiveImages.get(roomId);
        }
        if (image != null) {
            image.markComplete(postId);
        }
        // The bytes are on disk whether or not the room is open; only the open room's listener
        // receives them.
        RoomLogic room = openRoom(roomId);
        if (room != null && room.roomListener != null) {
            room.roomListener.onImageReceived(roomId, postId, RoomLogic.P2P_IMAGE_TYPE.indexOf(imageType), whole);
        }
    }

    public void storeFileData(long roomId, long networkId, int postId, int index, long rootUserId, long totalSize,
                              byte[] data) {
        String key = storeKey(roomId, postId, DATA_FILE);
        int partSize = WelvorixLogic.FILE_PART_SIZE;
        // Ceiling division: with a part size of 1000, a 2500-byte file needs (2500 + 999) / 1000 =
        // 3 parts, and a 3000-byte file also 3.
        int count = (int) ((totalSize + partSize - 1) / partSize);
        byte[] whole = storePart(key, index, data, count, DATA_FILE);
        if (whole == null) {
            // the open room's file row shows how much of the file came
            TreeMap<Integer, byte[]> received;
            synchronized (stores) {
                received = parts.get(key);
            }
            RoomLogic room = openRoom(roomId);
            if (room != null && received != null && room.roomWindow != null) {
                // Progress is the share of received parts as a percentage; for example, 2 of 8
                // parts gives 25.0.
                room.setFileProgress(postId, 100.0F * received.size() / count);
                room.roomWindow.onFileReceiveProgress(roomId, postId);
            }
            return;
        }
        writeData(roomId, postId, DATA_FILE, whole);
        FileCompletionData file;
        synchronized (receiveFiles) {
            file = receiveFiles.get(roomId);
        }
        if (file != null) {
            file.completePost(postId);
        }
        WelvorixLogic logic = WelvorixLogic.getInstance();
        // The listener gets the assembled length here, never -1.
        if (logic.fileTransferListener != null) {
            logic.fileTransferListener.onFileDownloaded(roomId, postId, whole.length);
        }
    }

    /**
     * Keeps a part of a fetch, whose first part opens its store of count parts; returns the whole
     * data once the last part came, else null.
     */
    private byte[] storePart(String key, int index, byte[] data, int count, byte type) {
        SplitDataStore store;
        TreeMap<Integer, byte[]> received;
        synchronized (stores) {
            // A store opens only for a key with a recorded Fetch, so parts for a post that was
            // never asked for, or was dropped, are ignored.
            if (!stores.containsKey(key) && fetches.containsKey(key)) {
                openStore(key, count, type);
            }
            store = stores.get(key);
            received = parts.get(key);
            if (store == null || received == null) {
                return null;
            }
            // A repeated index replaces the earlier bytes in parts rather than adding a second
            // entry.
            received.put(index, data);
            store.markReceived(index);
            if (!store.isComplete()) {
                return null;
            }
            // All three entries go under one lock, so a part that comes late for this key finds no
            // Fetch and opens nothing.
            stores.remove(key);
            parts.remove(key);
            fetches.remove(key);
        }
        // Assembly runs outside the lock; the part map is no longer reachable from the fields, so
        // no other thread adds to it.
        store.timer.cancel();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parts are joined in ascending index order; for example, parts 0, 1 and 2 of 1000, 1000
        // and 500 bytes give 2500 bytes.
        for (Map.Entry<Integer, byte[]> part : received.entrySet()) {
            out.write(part.getValue(), 0, part.getValue().length);
        }
        return out.toByteArray();
    }

    /**
     * Writes the data of a post to its path (by type: 8 image, 30 file).
     */
    public static boolean writeData(long roomId, int postId, byte type, byte[] data) {
        return writeFile(CommonVariable.getServicePath(roomId, postId, type), data);
    }

    /**
     * Writes data to a path in the app's folder.
     */
    private static boolean writeFile(String path, byte[] data) {
        // The path is split at its last slash; for example, "a/b/c.jpg" gives folder "a/b" and
        // name "c.jpg", and a path with no slash gets an empty folder and keeps its whole text as
        // the name.
        int slash = path.lastIndexOf('/');
        return CommonVariable.getInstance().fileStore.writeFile(slash < 0 ? "" : path.substring(0, slash),
                path.substring(slash + 1), data);
    }

    /**
     * Forgets the key in all three maps and stops its reclaim timer; before the first part there
     * is no store, so only the Fetch is removed.
     */
    public void dropFetch(long roomId, int postId, byte type) {
        String key = storeKey(roomId, postId, type);
        SplitDataStore store;
        synchronized (stores) {
            store = stores.remove(key);
            parts.remove(key);
            fetches.remove(key);
        }
        if (store != null) {
            store.timer.cancel();
        }
    }

    /**
     * The holder of the data stops serving it: the fetch is given up.
     */
    public void removeReceiveImageData(long roomId, int postId, long userId) {
        dropFetch(roomId, postId, DATA_IMAGE);
        ImageCompletionData image;
        synchronized (receiveImages) {
            image = receiveImages.get(roomId);
        }
        if (image != null) {
            // The open room learns of it through notifyRemoved, which reports a receive time-out.
            image.removeEntry(postId);
            notifyRemoved(roomId, postId);
        }
    }

    public void removeReceiveFileData(long roomId, int postId, long userId) {
        dropFetch(roomId, postId, DATA_FILE);
        FileCompletionData file;
        synchronized (receiveFiles) {
            file = receiveFiles.get(roomId);
        }
        if (file != null) {
            // Files report through onPostError, the open room's file time-out callback.
            file.removePost(postId);
            onPostError(roomId, postId);
        }
    }

    /**
     * A peer that asked for a post this device does not hold: the post is dropped from what this
     * device serves, so it is not offered again.
     */
    public void onPostedDataMissing(long networkId, int postId, long rootUserId) {
        // Rooms are collected under the lock and removed afterwards, because removing inside the
        // loop could change sendImages while it is being iterated.
        ArrayList<Long> rooms = new ArrayList<Long>();
        synchronized (sendImages) {
            for (Map.Entry<Long, ImageCompletionData> entry : sendImages.entrySet()) {
                if (entry.getValue().hasEntry(postId)) {
                    rooms.add(entry.getKey());
                }
            }
        }
        for (long roomId : rooms) {
            removeSendImageData(roomId, postId, true);
        }
    }

    /**
     * The posts of a room that a peer reported it does not hold are waited for by completion.
     */
    public void onPacketNonPossession(long roomId, long networkId, HashSet<Integer> postIds) {
        // An empty report adds nothing and creates no completion.
        if (!postIds.isEmpty()) {
            addReceivePostIds(roomId, networkId, postIds);
        }
    }

    /**
     * No peer holds the data of a file post any more.
     */
    public void onFileDataNone(long roomId, int postId) {
        removeReceiveFileData(roomId, postId, 0L);
    }

    /**
     * A peer took the request for one of our images: the send entry moves on.
     */
    public void onGotRequestImage(long networkId, int postId, long rootUserId) {
        synchronized (sendImages) {
            // Every room holding this post id is refreshed, since the call names no room.
            for (ImageCompletionData data : sendImages.values()) {
                if (data.hasEntry(postId)) {
                    data.refreshEntry(postId);
                }
            }
        }
    }

    /**
     * A peer answered the check for a file post (result above 0): all its parts are asked for.
     */
    public void onResponsePostedFileCheck(long networkId, long holderUserId, int postId, int result) {
        FileCompletionData file = null;
        long roomId = -1L;
        synchronized (receiveFiles) {
            // The answer names no room, so the first room whose file completion holds the post is
            // used; roomId stays -1 only when none does.
            for (Map.Entry<Long, FileCompletionData> entry : receiveFiles.entrySet()) {
                if (entry.getValue().containsPost(postId)) {
                    file = entry.getValue();
                    roomId = entry.getKey();
                    break;
                }
            }
        }
        if (file == null || result <= 0) {
            return;
        }
        file.onAnswerReceived(postId);
        String key = storeKey(roomId, postId, DATA_FILE);
        synchronized (stores) {
            if (!fetches.containsKey(key)) {
                fetches.put(key, new Fetch(roomId, postId, networkId, holderUserId, 0));
            }
        }
        long handle = handle();
        if (handle != 0L) {
            AppUtils.welvorixNative.sendQueryPostedFileRequestWelvorix(handle, networkId, roomId, postId, 0,
                    -1, System.currentTimeMillis());
        }
    }

    /**
     * The holder of a file post joined the network we invited it to: the file is asked for there.
     */
    public void onResponsePostedFileInviteNetworkRequest(long roomId, int postId) {
        FileCompletionData file;
        synchronized (receiveFiles) {
            file = receiveFiles.get(roomId);
        }
        long handle = handle();
        if (file == null || handle == 0L) {
            return;
        }
        // The check goes to the completion's own network, file.netId, not one given by the caller.
        file.markSent(postId);
        AppUtils.welvorixNative.sendQueryPostedFileCheckWelvorix(handle, file.netId, roomId, postId, 0);
    }

    /**
     * Starts fetching a file post from the peers of a network.
     */
    public void requestFile(long networkId, long roomId, int postId, long postBy) {
        FileCompletionData file;
        synchronized (receiveFiles) {
            file = receiveFiles.get(roomId);
            if (file == null) {
                file = new FileCompletionData(this, roomId, networkId, FileCompletionData.TYPE.RECEIVE_FILE);
                receiveFiles.put(roomId, file);
            }
        }
        // The room's completion keeps the network of its first request; later posts add only their
        // id, poster and type.
        file.addPost(postId, postBy, DATA_FILE);
        long handle = handle();
        if (handle != 0L) {
            AppUtils.welvorixNative.sendQueryPostedFileCheckWelvorix(handle, networkId, roomId, postId, 0);
            // The post is marked sent only when the check could actually be sent.
            file.markSent(postId);
        }
    }

    // ---------------------------------------------------------------------------------------
    // CompletionNotifier: image completions
    // ---------------------------------------------------------------------------------------

    @Override
    public void notifyStarted(long roomId) {
        if (Log.isEnabled()) Log.log("CompletionLogic", "image completion started roomId:" + roomId);
    }

    @Override
    public void notifyComplete(long roomId, int postId, boolean timedOut) {
        // Only a timed-out image completion needs its fetch dropped; a finished fetch was already
        // removed by storePart.
        if (timedOut) {
            dropFetch(roomId, postId, DATA_IMAGE);
        }
    }

    @Override
    public void notifyFailed(long roomId, int postId, boolean timedOut) {
        // A failed image send ends that post's send entry with forceFinish.
        removeSendImageData(roomId, postId, true);
    }

    @Override
    public void notifyRemoved(long roomId, int postId) {
        RoomLogic room = openRoom(roomId);
        if (room != null && room.roomListener != null) {
            room.roomListener.onImageReceiveTimeOut(postId);
        }
    }

    @Override
    public void notifyCleared(long roomId) {
        // The receive completion is removed only while it has no entries, so a room that gained a
        // new request meanwhile keeps it.
        synchronized (receiveImages) {
            ImageCompletionData data = receiveImages.get(roomId);
            if (data != null && data.hasNoEntries()) {
                receiveImages.remove(roomId);
                closeLater(data);
            }
        }
    }

    @Override
    public void notifyFinished(long roomId) {
        // The receive side is checked first, then the send side under the same no-entries rule.
        notifyCleared(roomId);
        synchronized (sendImages) {
            ImageCompletionData data = sendImages.get(roomId);
            if (data != null && data.hasNoEntries()) {
                sendImages.remove(roomId);
                closeLater(data);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // RoomListener: file completions
    // ---------------------------------------------------------------------------------------

    @Override
    public void abortPost(long roomId, int postId, boolean byUser) {
        // The local fetch is dropped first; then the peers on the completion's network are told to
        // cancel, naming this user.
        dropFetch(roomId, postId, DATA_FILE);
        long handle = handle();
        FileCompletionData file;
        synchronized (receiveFiles) {
            file = receiveFiles.get(roomId);
        }
        if (handle != 0L && file != null) {
            AppUtils.welvorixNative.sendQueryPostedFileCancelRequestForReclaimWelvorix(handle, file.netId, roomId,
                    postId, MainUserData.getInstance().userId);
        }
    }

    @Override
    public void onPostError(long roomId, int postId) {
        RoomLogic room = openRoom(roomId);
        if (room != null && room.roomListener != null) {
            room.roomListener.onFileReceiveTimeout(roomId, postId);
        }
    }

    @Override
    public void completePost(long roomId, int postId, boolean timedOut) {
        // A completed file post ends its send entry whether or not it timed out.
        removeSendFileData(roomId, postId, true);
    }

    @Override
    public void onRoomIdle(long roomId) {
        FileCompletionData file;
        synchronized (receiveFiles) {
            file = receiveFiles.get(roomId);
        }
        // An idle room with no file posts left is ended as done; otherwise nothing changes.
        if (file != null && file.isPostMapEmpty()) {
            onRoomDone(roomId);
        }
    }

    @Override
    public void onRoomDone(long roomId) {
        FileCompletionData file;
        synchronized (receiveFiles) {
            // The receive completion goes whatever it still holds, while the send completion goes
            // only once its post map is empty.
            file = receiveFiles.remove(roomId);
        }
        if (file != null) {
            closeLater(file);
        }
        synchronized (sendFiles) {
            FileCompletionData send = sendFiles.get(roomId);
            if (send != null && send.isPostMapEmpty()) {
                sendFiles.remove(roomId);
                closeLater(send);
            }
        }
    }

    /**
     * Ends every completion, as when the user's session ends.
     */
    public void clear() {
        ArrayList<Long> rooms;
        synchronized (receiveData) {
            rooms = new ArrayList<Long>(receiveData.keySet());
        }
        for (long roomId : rooms) {
            // Receive completions end with state NONE here rather than completed or failed.
            endReceive(roomId, CompletionData.STATE.NONE);
        }
        synchronized (sendData) {
            sendData.clear();
        }
        // Each map is closed and emptied under its own lock, receive before send.
        for (HashMap<Long, ImageCompletionData> map : java.util.Arrays.asList(receiveImages, sendImages)) {
            synchronized (map) {
                for (ImageCompletionData data : map.values()) {
                    closeLater(data);
                }
                map.clear();
            }
        }
        for (HashMap<Long, FileCompletionData> map : java.util.Arrays.asList(receiveFiles, sendFiles)) {
            synchronized (map) {
                for (FileCompletionData data : map.values()) {
                    closeLater(data);
                }
                map.clear();
            }
        }
        // Timers are cancelled so no reclaim task runs for fetches that are being forgotten.
        synchronized (stores) {
            for (SplitDataStore store : stores.values()) {
                store.timer.cancel();
            }
            stores.clear();
            parts.clear();
            fetches.clear();
        }
    }
}
