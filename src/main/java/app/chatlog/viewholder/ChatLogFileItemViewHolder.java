/*
 * Binds a chat log entry whose post content describes a file attachment into a recycled row. It
 * parses the file name and size, adds download progress from the room logic, and then either marks
 * the size or replaces it with an expiry notice, depending on whether a saved copy is found at the
 * path recorded in the database. Taps on the file block or the text frame go to the room listener
 * with the bound entry. When a thumbnail file exists on disk, the image view is sized from the
 * image bounds and the display coefficient, then loaded through Picasso. A ThumbnailCallback
 * releases the request when the load finishes.
 */
package app.chatlog.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.RoundImageView;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.squareup.picasso.Picasso;

import app.callback.RoomListener;
import app.db.SqliteWrapper;
import app.storage.Log;
import app.stream.file.FileData;
import app.util.AppUtils;

import java.io.File;
import java.util.Locale;
import androidx.recyclerview.widget.SortedList;
import com.squareup.picasso.RequestCreator;

/**
 * ファイルのみを含むログ UI の管理
 */
public class ChatLogFileItemViewHolder extends ChatLogViewHolder {

    public LinearLayout fileLayout;
    public FrameLayout textFrame;
    public ProgressBar fileLoadingBar;
    public TextView fileNameView;
    public TextView fileSizeView;
    public RoundImageView thumbnail;

    public ChatLogFileItemViewHolder(SortedList<ChatLogData> adapter, RoomLogic roomLogic, View view) {
        super(adapter, roomLogic, view);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        textFrame = view.findViewById(R.id.text_frame);
        fileLayout = view.findViewById(R.id.file);
        fileLoadingBar = view.findViewById(R.id.file_loading_bar);
        fileNameView = view.findViewById(R.id.file_name);
        fileSizeView = view.findViewById(R.id.file_size);
        thumbnail = view.findViewById(R.id.thumbnail);
        // The thumbnail's mask mode is fixed at 2 once, at setup; bindData never changes it.
        thumbnail.setMaskMode(2);
    }

    @Override
    public void bindData(ChatLogData data) {
        super.bindData(data);

        fileLayout.setVisibility(View.VISIBLE);

        long roomId = data.getRoomId();
        int postId = data.getPostId();
        FileData fileData = AppUtils.parseFileData(data.getPostContent());
        String name = fileData.fileName;
        String size = fileData.fileSize;
        boolean hasRequest = false;
        // Layouts without a loading bar skip the progress lookup entirely, so hasRequest stays
        // false and the label shows only the plain size.
        if (fileLoadingBar != null) {
            // ファイル読み込み中
            hasRequest = roomLogic.hasFileRequest(roomId, postId);
            // ファイル読み込み中の進捗状況の設定
            if (hasRequest) {
                fileLoadingBar.setVisibility(View.VISIBLE);
                float ratio = roomLogic.getFileProgress(postId);
                fileLoadingBar.setProgress((int) ratio);
                // Example: with ratio 42.35 and size "1.2MB", the bar gets 42 (the cast truncates)
                // and the label becomes "42.4% / 1.2MB". The decimal separator follows the default
                // locale.
                size = String.format(Locale.getDefault(), "%.1f", ratio) + "% / " + size;
            } else {
                fileLoadingBar.setVisibility(View.GONE);
            }
        }

        boolean fileExists = false;
        fileNameView.setText(name);
        SqliteWrapper dbWrapper = SqliteWrapper.getInstance();
        Context context = fileSizeView.getContext();
        // When no download was recorded the path is null, downloadedFile stays null and fileExists
        // stays false.
        String downloadedFilePath = dbWrapper.getDownloadedFilePath(context, roomId, postId);
        File downloadedFile = (downloadedFilePath != null) ? new File(downloadedFilePath) : null;
        if (Log.isEnabled()) {
            Log.warn("ChatLogFileItemViewHolder", new StringBuilder()
                    .append("roomId:").append(roomId)
                    .append(" postId:").append(postId)
                    .append(" downloadedFilePath:").append(downloadedFilePath)
                    .append(downloadedFile != null ? " notNull" +
                            (downloadedFile.exists() ? " File.exists" : " File.notExists")
                            : " null")
                    .toString());
        }
        // fileExists is assigned inside the condition. Only when a path exists but File.exists
        // reports false does API 29 or later fall back to existsUri with the same path string; on
        // older versions it stays false.
        if (downloadedFile != null && (fileExists = downloadedFile.exists()) == false) {
            if (Build.VERSION.SDK_INT >= 29) {
                fileExists = CommonVariable.getInstance().existsUri(context, downloadedFilePath);
            }
        }
        // The check mark goes after any progress prefix, so the label ends up like "42.4% / 1.2MB
        // ✔".
        if (downloadedFile != null && fileExists) {
            size += " \u2714"; // 保存済みのファイルがあることを示す
        }
        // The expiry text replaces the whole size label, including any progress prefix, when no
        // saved copy was found and the room logic does not treat the entry as recent.
        if (!fileExists && !roomLogic.isRecentImageMessage(data)) {
            // 取得済みファイルがなく、期限切れの場合
            fileSizeView.setText(R.string.room_file_expired);
        } else {
            fileSizeView.setText(size);
        }
        // A new listener is built on every bind and captures this entry, so a recycled row never
        // dispatches the entry it showed before.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RoomListener roomListener = roomLogic.roomListener;
                if (roomListener != null) {
                    roomListener.onChatLogAppended(data);
                }
            }
        };
        fileLayout.setOnClickListener(listener);
        textFrame.setOnClickListener(listener);

        // サムネイル画像の設定
        String thumbnailFilePath = null;
        Bitmap bitmap = null;
        {
            // bitmap is still null here, so this clears any image left from an earlier binding
            // before the thumbnail's visibility is decided.
            thumbnail.setImageBitmap(bitmap);
            thumbnailFilePath = CommonVariable.getInstance().fileStore.getThumbPath(roomId, postId);
            File thumbnailFile = new File(thumbnailFilePath);
            if (!thumbnailFile.exists()) {
                thumbnail.setVisibility(View.GONE);
            } else {
                thumbnail.setVisibility(View.VISIBLE);
                // Measuring with UNSPECIFIED in both directions gives the block's natural content
                // width, which is compared with the scaled thumbnail width below.
                fileLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int layoutWidth = fileLayout.getMeasuredWidth();
                BitmapFactory.Options options = AppUtils.decodeImageBounds(thumbnailFile.getPath());
                float displayCoefficient = AppUtils.getDisplayCoefficient(
                        thumbnail.getResources(), options.outWidth, options.outHeight);
                int w = (int) (options.outWidth * displayCoefficient);
                int h = (int) (options.outHeight * displayCoefficient);
                // Example: with layoutWidth 300, w of 420 sets an explicit width of 420, while w
                // of 250 uses MATCH_PARENT to fill the block. Height is always h.
                if (w > layoutWidth) {
                    thumbnail.getLayoutParams().width = w;
                } else {
                    thumbnail.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                }
                thumbnail.getLayoutParams().height = h;
                if (Log.isEnabled()) {
                    Log.warn("setThumbnail", new StringBuilder()
                            .append("roomId:").append(roomId)
                            .append(" postId:").append(postId)
                            .append(" layoutWidth:").append(layoutWidth)
                            .append(" imgW:").append(options.outWidth)
                            .append(" imgH:").append(options.outHeight)
                            .append(" w:").append(w)
                            .append(" h:").append(h)
                            .append(" displayCoefficient:").append(displayCoefficient)
                            .toString());
                }
                // Cancels any pending request on this recycled view, so an older load cannot
                // finish into it after the new one starts.
                Picasso.get().cancelRequest(thumbnail);
                RequestCreator request = Picasso.get().load(thumbnailFile);
                // If the bounds decode gave a zero width or height, resize is skipped and Picasso
                // loads the thumbnail at its natural size.
                if (w != 0 && h != 0) {
                    request.resize(w, h);
                }
                request.into(thumbnail, new ThumbnailCallback(ChatLogFileItemViewHolder.this, roomId, postId));
            }
        }
    }

}
