/*
 * Mutable record of a requested file piece: file id, piece index, a timestamp and a retry count.
 * Equality considers only file id and index, so retries of the same piece compare equal.
 */
package app.stream.split;

public class RequestFileInfo {
    public long fileId;
    public int index;
    public long timestamp;
    public int retryCount;

    public RequestFileInfo(long fileId, int index, long timestamp, int retryCount) {
        this.fileId = fileId;
        this.index = index;
        this.timestamp = timestamp;
        this.retryCount = retryCount;
    }

    @Override
    public boolean equals(final Object obj) {
        if(!(obj instanceof RequestFileInfo)) {
            return false;
        }
        final RequestFileInfo info = (RequestFileInfo) obj;
        // Timestamp and retryCount are ignored, so a list lookup finds the same piece whatever its
        // retry state.
        return info.fileId == fileId && info.index == index;
    }

    @Override
    public String toString() {
        // Prints as RequestFileInfo(fileId, index, timestamp, retryCount), for example
        // RequestFileInfo(5, 2, 1000, 0).
        return String.format("%s(%d, %d, %d, %d)", "RequestFileInfo",
                fileId, index,
                timestamp, retryCount);
    }
}
