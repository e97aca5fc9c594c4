/*
 * Binds a chat log entry that carries a posted file: the post content is parsed into a file name
 * and size, and a click on the file area or the text frame hands the entry to the room listener. A
 * thumbnail already stored on disk is sized and loaded with Picasso. initViews must run before
 * bindData, because bindData uses the views it looks up. Each bind clears the thumbnail and
 * cancels any earlier Picasso request on it before starting a new one. ThumbnailLoadCallback logs
 * the result and cancels again when that load ends.
 */
package app.chatlog.viewholder;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.RoundImageView;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.squareup.picasso.Picasso;

import app.callback.RoomListener;
import app.storage.Log;
import app.stream.file.FileData;
import app.util.AppUtils;

import java.io.File;
import androidx.recyclerview.widget.SortedList;
import com.squareup.picasso.RequestCreator;

/**
 * Chat log row for a posted file: shows its name, size and a thumbnail when the file is stored locally.
 */
public class FileChatViewHolder extends ReadStatusViewHolder {

    /**
     * Wraps the text part of the row and gets the same click handler as fileLayout.
     */
    public FrameLayout textFrame;
    public LinearLayout fileLayout;
    public TextView fileNameView;
    public TextView fileSizeView;
    public RoundImageView thumbnailView;

    public FileChatViewHolder(SortedList<ChatLogData> parent, RoomLogic roomLogic, View itemView) {
        super(parent, roomLogic, itemView);
    }

    @Override
    public void initViews(View view) {
        // The parent's lookups run first, and the fields below are then taken from the same row
        // view.
        super.initViews(view);
        this.textFrame = (FrameLayout) view.findViewById(R.id.text_frame);
        this.fileLayout = (LinearLayout) view.findViewById(R.id.file);
        this.fileNameView = (TextView) view.findViewById(R.id.file_name);
        this.fileSizeView = (TextView) view.findViewById(R.id.file_size);
        this.thumbnailView = (RoundImageView) view.findViewById(R.id.thumbnail);
        this.thumbnailView.setMaskMode(2);
    }

    @Override
    public void bindData(final ChatLogData chatLog) {
        // Base class binding runs first, then the file fields are filled in.
        super.bindData(chatLog);
        long roomId = chatLog.getRoomId();
        int postId = chatLog.getPostId();
        // The name and size both come from the parsed post content, and the size is shown as the
        // stored string, not computed here.
        FileData fileData = AppUtils.parseFileData(chatLog.getPostContent());
        String fileName = fileData.fileName;
        String fileSize = fileData.fileSize;
        this.fileNameView.setText(fileName);
        // When roomLogic.isRecentImageMessage returns false, the size text is replaced by the
        // expired-file message; the name is shown in both cases.
        if (roomLogic.isRecentImageMessage(chatLog)) {
            this.fileSizeView.setText(fileSize);
        }
        else {
            this.fileSizeView.setText(R.string.room_file_expired);
        }
        // One listener serves both click targets. It reads roomLogic.roomListener at click time,
        // so a listener set after binding is used, and a null listener makes the click do nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomListener roomListener = roomLogic.roomListener;
                if (roomListener != null) {
                    roomListener.onChatLogAppended(chatLog);
                }
            }
        };
        this.fileLayout.setOnClickListener(onClickListener);
        this.textFrame.setOnClickListener(onClickListener);

        // This is cleared before the existence check, so a view reused from an earlier bind never
        // keeps that bind's image, whether or not a thumbnail exists now.
        this.thumbnailView.setImageBitmap(null);
        // The thumbnail path is keyed by room id and post id, and only a file already on disk is
        // shown.
        File dataFile = new File(CommonVariable.getInstance().fileStore.getThumbPath(roomId, postId));
        if (!dataFile.exists()) {
            this.thumbnailView.setVisibility(View.GONE);
        }
        else {
            this.thumbnailView.setVisibility(View.VISIBLE);

            // Dynamic Width
            this.fileLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Measuring with unspecified specs gives the width the file row wants for its own
            // content, which is the threshold for the thumbnail width below.
            int layoutWidth = this.fileLayout.getMeasuredWidth();
            // Only the image bounds are read here; outWidth and outHeight size the view before
            // Picasso decodes the real image.
            BitmapFactory.Options options = AppUtils.decodeImageBounds(dataFile.getPath());
            float displayCoefficient = AppUtils.getDisplayCoefficient(
                    this.thumbnailView.getResources(), options.outWidth, options.outHeight);
            // For example, a 400x300 image with a coefficient of 1.5 gives w = 600 and h = 450,
            // and the int cast truncates toward zero.
            int w = (int)(options.outWidth * displayCoefficient);
            int h = (int)(options.outHeight * displayCoefficient);
            // If the scaled width exceeds the measured row width, the thumbnail takes that exact
            // width; otherwise it matches the parent width, while the height is always the scaled
            // height.
            if (w > layoutWidth) {
                this.thumbnailView.getLayoutParams().width = w;
            }
            else {
                this.thumbnailView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            }
            this.thumbnailView.getLayoutParams().height = h;
            if (Log.isEnabled()) Log.warn("setThumbnail", AppUtils.newBuilderLongIntStr(
                    "roomId:", roomId, " postId:", postId).append(
                    " layoutWidth:").append(layoutWidth).append(
                    " imgW:").append(options.outWidth).append(" imgH:").append(options.outHeight).append(
                    " w:").append(w).append(" h:").append(h).append(
                    " displayCoefficient:").append(displayCoefficient).toString());
            // Cancels any request still pending on this view from a previous bind, so its late
            // result cannot overwrite the new thumbnail.
            Picasso.get().cancelRequest(this.thumbnailView);
            RequestCreator request = Picasso.get().load(dataFile);
            // A side scaled below one pixel truncates to 0, and then resize is skipped so Picasso
            // loads the image at its natural size.
            if (w != 0 && h != 0) {
                request.resize(w, h);
            }
            // The callback gets this holder plus the room and post ids, so it can log them and
            // cancel on the right view.
            request.into(this.thumbnailView, new ThumbnailLoadCallback(this, roomId, postId));
        }
    }

}
