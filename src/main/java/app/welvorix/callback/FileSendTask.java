/*
 * Sends the listed parts of one file, in order, through the native Welvorix transport for a given
 * room and post. Before each part it consults the shared completionTimestamps map on
 * WelvorixLogic. If a completion for the same key is newer than this task's timestamp, sending
 * stops. Each part is read via the logic, and only the final part carries a native completion
 * listener. After the loop ends, whether finished or stopped early, the task removes its own entry
 * from the shared sendingFileTasks map.
 */
package app.welvorix.callback;

import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class FileSendTask implements Runnable {
    private final long timestamp;
    private final long roomId;
    private final int postId;
    /**
     * Part indexes to send, in array order; the last element is the one that receives the
     * completion listener.
     */
    private final int[] indexes;
    private final long fileId;
    private final long offset;
    private final int fileType;
    /**
     * Key into completionTimestamps; tasks sharing a key are compared by timestamp.
     */
    private final String key;
    private final long totalSize;
    /**
     * Key under which this task is registered in sendingFileTasks, removed when run finishes its
     * loop.
     */
    private final String taskKey;
    private final WelvorixLogic logic;
    public FileSendTask(WelvorixLogic c, long roomId, int postId, int[] indexes, String key, long timestamp, int fileType, long fileId, long offset, long totalSize, String taskKey) {
        this.logic = c;
        this.roomId = roomId;
        this.postId = postId;
        this.indexes = indexes;
        this.key = key;
        this.timestamp = timestamp;
        this.fileType = fileType;
        this.fileId = fileId;
        this.offset = offset;
        this.totalSize = totalSize;
        this.taskKey = taskKey;
    }
    @Override
    public void run() {
        try {
            String targetPath = CommonVariable
                    .getServicePath(this.roomId, this.postId, (byte) 30);

            for(int i=0; i< this.indexes.length; i++) {
                // timestampをチェックする。
                boolean keepGoing = true;
                // Read under the map's lock, because other threads update completionTimestamps;
                // e.g. a task stamped 1000 stops once the map holds 1500 for its key.
                synchronized (this.logic.completionTimestamps) {
                    if (this.logic.completionTimestamps.containsKey(this.key)) {
                        long compTime = this.logic.completionTimestamps.get(this.key);
                        if (this.timestamp < compTime) {
                            Log.debug("CompletionCheck", "timestamp is updated. roomId:" + roomId + " postId:" + postId + " timestamp:" + this.timestamp + "(" + compTime + ")");
                            keepGoing = false;
                        }
                    }
                }

                if (!keepGoing) {
                    break;
                }

                byte[] part = this.logic.readFilePart(
                        this.fileType
                        , this.fileId
                        , this.indexes[i]
                        , targetPath);
                // A missing part is reported with this task's offset and ends the task; no later
                // parts are sent.
                if (part == null) {
                    this.logic.onFilePartMissing(this.roomId, this.postId, this.offset);
                    break;
                }
                // Zero means no completion listener; only the last index (i == indexes.length - 1)
                // gets one from the native layer.
                long listener = 0;
                if (i == indexes.length - 1) {
                    listener = AppUtils.welvorixNative.createSendFileCompletionDataListener(this.roomId, this.postId, false);
                }
                // The same offset and totalSize are passed for every part; a false return from the
                // native send stops the remaining parts.
                if (!AppUtils.welvorixNative.sendPacketFileDataWelvorix(this.logic.welvorixHandle
                        , this.roomId
                        , this.postId
                        , this.indexes[i]
                        , part
                        , this.offset
                        , this.totalSize
                        , listener
                        , this.fileId
                )) {
                    break;
                }
            }

            // Locked because other threads share sendingFileTasks; this runs after any normal loop
            // exit, including the early breaks.
            synchronized (this.logic.sendingFileTasks) {
                this.logic.sendingFileTasks.remove(this.taskKey);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
