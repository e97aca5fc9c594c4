/*
 * Binds one image post in a chat log list to its row views, choosing between a saved image file, a
 * temporary file and a status placeholder. bindData first resets what a recycled row kept from its
 * last binding. It then sizes the image view from the decoded file bounds or from a fixed
 * placeholder size, and passes any file to loadPostedImage, which uses Glide for GIFs and Picasso
 * for other formats. The same pass fills the source-user strip and the forwarded-count strip, and
 * each of them can switch the image's mask mode. Taps go to the shared RoomLogic, which opens the
 * image viewer or requests user info.
 */
package app.chatlog.viewholder;

import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.RoundImageView;
import com.veldevo.welvorix.android.util.ImageType;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.completion.ImageCompletionData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.analytics.EventLogger;
import app.db.SqliteWrapper;
import app.storage.Log;
import app.stream.file.FileIndex;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import androidx.recyclerview.widget.SortedList;

/**
 * Row holder for image posts. Besides the read status handled by its parent, it owns the image,
 * its loading bar and state text, and the optional source and forwarded strips.
 */
public class ChatLogRImageItemViewHolder extends ReadStatusViewHolder {

    /**
     * These view references are looked up in initViews. forwardedLayout is null when the inflated
     * layout has no such view, and bindData checks for that.
     */
    public LinearLayout imageLayout;
    public RoundImageView imageView;
    public ProgressBar loadingBar;
    public TextView completionStateText;
    public LinearLayout sourceLayout;
    public LinearLayout forwardedLayout;

    public ChatLogRImageItemViewHolder(SortedList<ChatLogData> adapter, RoomLogic roomLogic, View view) {
        super(adapter, roomLogic, view);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        imageLayout = view.findViewById(R.id.img_layout);
        imageView = view.findViewById(R.id.img);
        loadingBar = view.findViewById(R.id.img_loading_bar);
        completionStateText = view.findViewById(R.id.img_completion_state);
        sourceLayout = view.findViewById(R.id.img_source_layout);
        forwardedLayout = view.findViewById(R.id.img_forwarded_layout);
    }

    @Override
    public void bindData(final ChatLogData data) {
        super.bindData(data);

        final long roomId = data.getRoomId();
        final int postId = data.getPostId();

        // Recycled rows keep the previous post's state, so the progress bar and state text are
        // hidden here. Only the placeholder branch shows them again.
        loadingBar.setVisibility(View.INVISIBLE);
        completionStateText.setText("");
        completionStateText.setVisibility(View.GONE);

        // The tap is always logged. The viewer opens only when loadParamData returns bytes for
        // this room and post and the room window exists.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent(FACustomEvent.IMG);

                CommonVariable var = CommonVariable.getInstance();
                byte[] imageData = var.loadParamData(roomId, postId);
                if (imageData != null && roomLogic.roomWindow != null) {
                    roomLogic.postedImageData = imageData;
                    // The restart state is saved before the viewer opens, so postedImageData survives if
                    // the window is recreated.
                    roomLogic.saveRestartState();
                    roomLogic.roomWindow.onWindowOpened();
                }
            }
        });
        // Clears any Glide load still bound to this view from an earlier post, so a late GIF
        // cannot land on this row.
        Glide.with(imageView).clear(imageView);
        final CommonVariable var = CommonVariable.getInstance();
        // Three sources are tried in order: the saved file at getAltFilePath, then the temporary
        // file named in the post content, then a placeholder driven by the completion state.
        String path = var.getAltFilePath(roomId, postId);
        final File imgFile = new File(path);
        int imageWidth;
        int imageHeight;
        if (imgFile.exists()) {
            imageView.setVisibility(View.VISIBLE);
            // Only the bounds are decoded. The coefficient scales them to display size and the
            // cast truncates; for example, 1000x800 with a coefficient of 0.3 gives 300x240.
            BitmapFactory.Options opts = AppUtils.decodeImageBounds(imgFile.getPath());
            float scale = AppUtils.getDisplayCoefficient(imageView.getResources(), opts.outWidth, opts.outHeight);
            imageWidth = (int)(opts.outWidth * scale);
            imageHeight = (int)(opts.outHeight * scale);
            if (Log.isEnabled()) {
                Log.warn("ChatLogRImageItemViewHolder",
                        new StringBuilder("postedImage: roomId: ").append(roomId).append(", postId: ").append(postId)
                                .append(", options: [").append(opts.outWidth).append("*").append(opts.outHeight)
                                .append(", ").append(opts.outMimeType)
                                .append("] → [").append(imageWidth).append("*").append(imageHeight).append("]")
                                .toString());
            }
            // The layout params are changed in place so the row reserves its final size before the
            // image arrives. Any color filter left from a placeholder binding is dropped.
            imageView.getLayoutParams().width = imageWidth;
            imageView.getLayoutParams().height = imageHeight;
            imageView.setColorFilter(null);
            loadPostedImage(imageView, imgFile, imageWidth, imageHeight, postId);
        } else {
            // The post content yields a file name for the temporary path and an index, which is
            // used below only when it is zero or more.
            FileIndex fileIndex = AppUtils.parseImageIndex(data.getPostContent());
            final String fileName = fileIndex.name;
            final int index = fileIndex.index;
            final File tmpFile = new File(var.getTimePath(roomId, fileName));
            if (tmpFile.exists()) {
                imageView.setVisibility(View.VISIBLE);
                final BitmapFactory.Options opts = AppUtils.decodeImageBounds(tmpFile.getPath());
                final float scale = AppUtils.getDisplayCoefficient(imageView.getResources(), opts.outWidth, opts.outHeight);
                imageWidth = (int)(opts.outWidth * scale);
                imageHeight = (int)(opts.outHeight * scale);
                if (Log.isEnabled()) {
                    Log.warn("ChatLogRImageItemViewHolder",
                            new StringBuilder("tempPostedImage: roomId: ").append(roomId).append(", postId: ").append(postId)
                                    .append(", options: [").append(opts.outWidth).append("*").append(opts.outHeight)
                                    .append(", ").append(opts.outMimeType)
                                    .append("] → [").append(imageWidth).append("*").append(imageHeight).append("]")
                                    .toString());
                }
                imageView.getLayoutParams().width = imageWidth;
                imageView.getLayoutParams().height = imageHeight;
                imageView.setColorFilter(null);
                loadPostedImage(imageView, tmpFile, imageWidth, imageHeight, postId);
            } else {
                boolean exist_xsmall_size = false;
                // No file exists yet, so a fixed 148x128 dp box is used, converted to pixels by
                // density. At density 2.0 this gives 296x256.
                final float scale = imageView.getResources().getDisplayMetrics().density;
                imageWidth = (int)(148 * scale);
                imageHeight = (int)(128 * scale);
                imageView.getLayoutParams().width = imageWidth;
                imageView.getLayoutParams().height = imageHeight;
                // With a usable index, the placeholder is tinted with the post's dominant color
                // through an OVERLAY filter, and isDominantBlack picks the _b drawable set below.
                if (index >= 0) {
                    exist_xsmall_size = AppUtils.isDominantBlack(index);
                    int dominantColor = AppUtils.getDominantColor(index);
                    if (Log.isEnabled()) {
                        Log.warn("ChatLogRImageItemViewHolder", String.format("dominantColor:%08x ", dominantColor));
                    }
                    imageView.setColorFilter(dominantColor, PorterDuff.Mode.OVERLAY);
                } else {
                    imageView.setColorFilter(null);
                }
                // Ordinals with no case, such as 7, leave the image invisible with no text and no
                // progress bar.
                ImageCompletionData.STATE state = data.getImageCompletionState();
                boolean showImage = false, showProgress = false;
                int stateTextResId = -1;
                // Status text, image visibility and progress bar by completion state ordinal
                switch (state.ordinal()) {
                    case 0:
                        showImage = true;
                        break;
                    case 1:
                    case 6:
                        stateTextResId = R.string.complementing_image_try_connecting;
                        break;
                    case 2:
                    case 4:
                        stateTextResId = R.string.complementing_connecting;
                        break;
                    case 3:
                    case 5:
                        showImage = true;
                        showProgress = true;
                        break;
                    case 8:
                        stateTextResId = R.string.complementing_image_failure;
                        break;
                    default:
                        break;
                }
                // stateTextResId stays -1 when no text applies. Generated resource ids are
                // positive, so this check skips that case.
                if (stateTextResId > 0) {
                    completionStateText.setVisibility(View.VISIBLE);
                    completionStateText.setText(stateTextResId);
                }
                if (showImage) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
                if (showProgress) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
                // Progress states get the now_printing drawables and the rest get the unreceived
                // ones. For example, ordinal 3 with exist_xsmall_size true uses now_printing_b.
                int resId = 0;
                if (exist_xsmall_size) {
                    resId = showProgress ? R.drawable.now_printing_b : R.drawable.unreceived_b;
                } else {
                    resId = showProgress ? R.drawable.now_printing : R.drawable.unreceived;
                }

                setImageWithPicasso(imageView, resId, imageWidth, imageHeight);
                // A placeholder has no image data to open, so the tap listener set above is
                // removed.
                imageView.setOnClickListener(null);
            }
        }
        final ImageView userIconImageView = sourceLayout.findViewById(R.id.source_icon);
        // This clears the listeners left by a previous binding. They are only set again when the
        // source user is someone other than the signed-in user.
        userIconImageView.setOnClickListener(null);
        sourceLayout.setOnClickListener(null);
        // The source strip is shown only when the post carries a positive user id and a non-empty
        // name. Otherwise the strip is hidden and the mask mode is set to 0.
        if (data.getSourceUserId() > 0L && data.getSourceUserName() != null && !data.getSourceUserName().isEmpty()) {
            final TextView userNameText = sourceLayout.findViewById(R.id.source_name);
            File userIconFile = new File(var.getUtilPath(data.getSourceUserId()));
            // A cached icon file is loaded without resizing, since 0 is passed for both sizes.
            // Otherwise a generated color icon is shown at once and loadUserIcon is called for
            // this user.
            if (userIconFile.exists()) {
                setImageWithPicasso(userIconImageView, userIconFile, 0, 0);
            } else {
                setImageBitmapOnView(userIconImageView,
                        var.createColorIcon(data.getSourceUserId(), data.getSourceUserName()));
                loadUserIcon(userIconImageView, data.getSourceUserId(), data.getSourceUserName());
            }

            // The strip and the icon share one listener, which asks RoomLogic for the source
            // user's info.
            if (data.getSourceUserId() != MainUserData.getInstance().userId) {
                sourceLayout.setOnClickListener(null);
                userIconImageView.setOnClickListener(null);
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Log.isEnabled()) {
                            Log.warn("ChatLogRImageItemViewHolder",
                                    new StringBuilder("OnClick: ").append(data.getSourceUserId()).toString());
                        }
                        RoomLogic roomLogic = ChatLogRImageItemViewHolder.this.roomLogic;
                        roomLogic.requestUserInfo(data.getSourceUserId());
                    }
                };
                sourceLayout.setOnClickListener(onClickListener);
                userIconImageView.setOnClickListener(onClickListener);
            }
            userNameText.setText(data.getSourceUserName());
            sourceLayout.setVisibility(View.VISIBLE);
            // Mask mode 2 is used while a strip is shown. The layout is invalidated only when
            // setMaskMode returns true.
            if (imageView.setMaskMode(2)) {
                imageLayout.invalidate();
            }
        } else {
            sourceLayout.setVisibility(View.GONE);
            if (imageView.setMaskMode(0)) {
                imageLayout.invalidate();
            }
        }
        // The forwarded strip is handled after the source strip, so a forwarded post still ends in
        // mask mode 2 even when the source branch set 0.
        if (forwardedLayout != null) {
            // The count is read from the database on each bind. Any positive count shows the strip
            // with the count in its text and sends taps to onPostNotify.
            int transferCount = SqliteWrapper.getInstance()
                    .getPosterCount(imageView.getContext(), data.getRoomId(), data.getPostId());
            if (transferCount > 0) {
                final TextView text = forwardedLayout.findViewById(R.id.forwarded_text);
                text.setText(imageView.getContext().getString(R.string.room_post_transferred, transferCount));
                forwardedLayout.setVisibility(View.VISIBLE);
                forwardedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatLogRImageItemViewHolder.this.roomLogic.onPostNotify(data);
                    }
                });
                if (imageView.setMaskMode(2)) {
                    imageLayout.invalidate();
                }
            } else {
                forwardedLayout.setOnClickListener(null);
                forwardedLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Accepts a File or a drawable resource id; any other source only cancels the view's pending
     * Picasso request. A zero width or height skips resizing, and now_printing is always the
     * placeholder.
     */
    public final void setImageWithPicasso(final ImageView view, Object src, int width, int height) {
        final Picasso picasso = Picasso.get();
        RequestCreator request;
        if (src instanceof File) {
            request = picasso.load((File)src);
        } else if (src instanceof Integer) {
            request = picasso.load((int)src);
        } else {
            Picasso.get().cancelRequest(view);
            return;
        }
        if (width != 0 && height != 0) {
            request.resize(width, height);
        }
        request.placeholder(R.drawable.now_printing);
        // On success or on error, the view's request is cancelled through Picasso. The error trace
        // is printed only when logging is enabled.
        request.into(view, new Callback() {
            @Override
            public void onSuccess() {
                Picasso.get().cancelRequest(view);
            }

            @Override
            public void onError(Exception e) {
                Picasso.get().cancelRequest(view);
                if (Log.isEnabled()) {
                    Log.warn("ChatLogRImageItemViewHolder", "setImageWithPicasso into onError POSTED");
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * The format is looked up by post id in the shared static map. The lock covers both the lookup
     * and the put, so the first detection stored for a post is the one reused. If detection
     * throws, nothing is cached and no load starts.
     */
    public final void loadPostedImage(final ImageView view, final File imgFile, int width, int height, int postId) {
        ImageType.Format type;
        // The detected image format is cached per post id
        synchronized (ChatLogItemViewHolderBase.imageFormats) {
            type = ChatLogItemViewHolderBase.imageFormats.get(postId);
            if (type == null) {
                try {
                    type = AppUtils.getImageFormat(imgFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                ChatLogItemViewHolderBase.imageFormats.put(postId, type);
            }
        }
        // GIFs are shown with Glide, everything else with Picasso
        if (type == ImageType.Format.GIF) {
            // Any pending Picasso request on the view is cancelled first so it cannot replace the
            // Glide result. The GIF skips the memory cache, uses the disk cache for all data, and
            // is scaled to the computed size.
            final Picasso picasso = Picasso.get();
            picasso.cancelRequest(view);
            final RequestOptions options =
                    new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)

                            .override(width, height);
            Glide.with(view.getContext()).load(imgFile).apply(options).into(new DrawableImageViewTarget(view));
        } else {
            setImageWithPicasso(view, imgFile, width, height);
        }
    }

}
