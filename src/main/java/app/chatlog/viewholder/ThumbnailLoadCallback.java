/*
 * Picasso callback for one thumbnail load started by FileChatViewHolder.bindData. It keeps the
 * room and post ids only for log text, and on success or error it cancels any request left on the
 * owner's thumbnail view.
 */
package app.chatlog.viewholder;

import com.squareup.picasso.Picasso;

import app.storage.Log;
import app.util.AppUtils;
import com.squareup.picasso.Callback;

/**
 * Logs the thumbnail load result and cancels the pending request on the thumbnail view.
 */
public class ThumbnailLoadCallback implements Callback {

    public final FileChatViewHolder owner;
    public final long roomId;
    public final int postId;

    public ThumbnailLoadCallback(FileChatViewHolder owner, long roomId, int postId) {
        this.owner = owner;
        this.roomId = roomId;
        this.postId = postId;
    }

    @Override
    public void onSuccess() {
        if (Log.isEnabled()) Log.warn("setThumbnail", AppUtils.newBuilderWith(
                "onSuccess: roomId:").append(this.roomId).append(" postId:").append(this.postId).toString());
        Picasso.get().cancelRequest(owner.thumbnailView);
    }

    @Override
    public void onError(Exception ex) {
        if (Log.isEnabled()) {
            Log.warn("setThumbnail", AppUtils.newBuilderWith(
                    "onError: roomId:").append(this.roomId).append(" postId:").append(this.postId).toString());
            // The stack trace is printed only when logging is enabled, but the cancel below runs
            // either way.
            ex.printStackTrace();
        }
        Picasso.get().cancelRequest(owner.thumbnailView);
    }
}
