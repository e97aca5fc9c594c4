/*
 * Picasso callback for file-row thumbnail loads; the room and post ids it holds are used only in
 * log messages. On success or error it logs when logging is enabled and then cancels any request
 * on the owner's thumbnail view, so the finished load is detached from that view either way.
 */
package app.chatlog.viewholder;

import com.squareup.picasso.Picasso;

import app.storage.Log;
import com.squareup.picasso.Callback;

/**
 * サムネイル画像読み込みのコールバック
 */
public class ThumbnailCallback implements Callback {

    public final ChatLogFileItemViewHolder owner;
    public final long roomId;
    public final int postId;

    public ThumbnailCallback(ChatLogFileItemViewHolder owner, long roomId, int postId) {
        this.owner = owner;
        this.roomId = roomId;
        this.postId = postId;
    }

    @Override
    public void onSuccess() {
        if (Log.isEnabled()) {
            Log.warn("setThumbnail", new StringBuilder()
                    .append("onSuccess: roomId:").append(roomId)
                    .append(" postId:").append(postId).toString());
        }
        Picasso.get().cancelRequest(owner.thumbnail);
    }

    @Override
    public void onError(Exception e) {
        if (Log.isEnabled()) {
            Log.warn("setThumbnail", new StringBuilder()
                    .append("onError: roomId:").append(roomId)
                    .append(" postId:").append(postId).toString());
            e.printStackTrace();
        }
        Picasso.get().cancelRequest(owner.thumbnail);
    }
}
