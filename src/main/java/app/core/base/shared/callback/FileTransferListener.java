/*
 * Callback for a file post whose data is now on this device, given its room, post id and size;
 * CompletionLogic passes the assembled byte length.
 */
package app.core.base.shared.callback;

/**
 * Told when the data of a file post is on this device; size is -1 when the file was there
 * already.
 */
public interface FileTransferListener {

    void onFileDownloaded(long roomId, int postId, int size);
}
