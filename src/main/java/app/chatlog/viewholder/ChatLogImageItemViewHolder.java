/*
 * Binds a chat log entry that holds an image, trying three sources in order. It first looks for a
 * local file at the alt path for the room and post, then for a file at the time path named by the
 * index parsed from the post content, and otherwise uses a placeholder drawable. A found file is
 * sized from its bounds times the display coefficient and passed to loadImageFile. That method
 * detects the format once per post, sends GIFs to Glide and everything else to Picasso through
 * loadImage. For a placeholder, the image completion state picks the status text, visibility,
 * progress bar and drawable, and the colour from the index tints the view. Finally the source user
 * row and the forwarded count row are shown or hidden, and each row that is shown switches the
 * image mask mode.
 */
package app.chatlog.viewholder;

import android.content.Context;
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
import com.squareup.picasso.Picasso;

import app.analytics.EventLogger;
import app.db.SqliteWrapper;
import app.storage.Log;
import app.stream.file.FileIndex;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import androidx.recyclerview.widget.SortedList;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Callback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

/**
 * 画像を含むログ UI の管理
 */
public class ChatLogImageItemViewHolder extends ChatLogViewHolder {

    public LinearLayout imageLayout;
    public RoundImageView imageView;
    public ProgressBar imageLoadingBar;
    public TextView completionStateView;
    public LinearLayout sourceLayout;
    public LinearLayout forwardedLayout;

    public ChatLogImageItemViewHolder(SortedList<ChatLogData> adapter, RoomLogic roomLogic, View view) {
        super(adapter, roomLogic, view);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        imageLayout = view.findViewById(R.id.img_layout);
        imageView = view.findViewById(R.id.img);
        imageLoadingBar = view.findViewById(R.id.img_loading_bar);
        completionStateView = view.findViewById(R.id.img_completion_state);
        sourceLayout = view.findViewById(R.id.img_source_layout);
        forwardedLayout = view.findViewById(R.id.img_forwarded_layout);
    }

    @Override
    public void bindData(ChatLogData data) {
        super.bindData(data);

        long roomId = data.getRoomId();
        int postId = data.getPostId();

        // Reset on every bind; only the placeholder branch below turns the progress bar or the
        // status text back on.
        imageLoadingBar.setVisibility(View.INVISIBLE);
        completionStateView.setText("");
        completionStateView.setVisibility(View.GONE);
        // The tap loads stored parameter bytes for this room and post. Only when they exist and a
        // room listener is set does it store them in postedImageData, call prepareImageViewer and
        // then onWindowOpened, so the viewer is prepared before the window opens. Otherwise the
        // tap only logs the analytics event.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent(FACustomEvent.IMG);
                byte[] param = CommonVariable.getInstance().loadParamData(roomId, postId);
                if (param != null) {
                    RoomLogic logic = roomLogic;
                    if (logic.roomListener != null) {
                        logic.postedImageData = param;
                        logic.prepareImageViewer();
                        logic.roomListener.onWindowOpened();
                    }
                }
            }
        });
        // Clears any Glide load on this view first, so a GIF from an earlier binding cannot keep
        // drawing over the Picasso image or placeholder set below.
        RequestManager requestManager = Glide.with(imageView);
        requestManager.clear(imageView);

        File f = new File(CommonVariable.getInstance().getAltFilePath(roomId, postId));
        // f is set to null when the file is missing, and the same variable is reused for the
        // second lookup.
        f = f.exists() ? f : null;
        if (f != null) { // this client posted
            imageView.setVisibility(View.VISIBLE);
            BitmapFactory.Options bitmapOptions = AppUtils.decodeImageBounds(f.getPath());
            float displayCoefficient = AppUtils.getDisplayCoefficient(
                    imageView.getResources(), bitmapOptions.outWidth, bitmapOptions.outHeight);
            // Example: bounds of 1200x800 with a coefficient of 0.25 give a 300x200 px layout
            // size, and the file is loaded at that size.
            int w = (int) (bitmapOptions.outWidth * displayCoefficient);
            int h = (int) (bitmapOptions.outHeight * displayCoefficient);
            if (Log.isEnabled()) {
                Log.warn("ChatLogLImageItemViewHolder", new StringBuilder()
                        .append("postedImage: roomId: ").append(roomId).append(", postId: ").append(postId)
                        .append(", options: [").append(bitmapOptions.outWidth).append("*")
                        .append(bitmapOptions.outHeight).append(", ").append(bitmapOptions.outMimeType)
                        .append("] \u2192 [").append(w).append("*").append(h).append("]")
                        .toString());
            }
            imageView.getLayoutParams().width = w;
            imageView.getLayoutParams().height = h;
            // Clears any overlay tint left on this recycled view by a placeholder binding.
            imageView.setColorFilter(null);
            loadImageFile(imageView, f, w, h, postId);
        } else {
            // The parsed index supplies the file name for the time path and a colour value; a
            // negative colour means no tint in the placeholder branch.
            FileIndex index = AppUtils.parseImageIndex(data.getPostContent());
            String name = index.name;
            int color = index.index;
            // Searched only when no file exists at the alt path.
            f = new File(CommonVariable.getInstance().getTimePath(roomId, name));
            f = f.exists() ? f : null;
            if (f != null) {
                imageView.setVisibility(View.VISIBLE);
                BitmapFactory.Options bitmapOptions = AppUtils.decodeImageBounds(f.getPath());
                float displayCoefficient = AppUtils.getDisplayCoefficient(
                        imageView.getResources(), bitmapOptions.outWidth, bitmapOptions.outHeight);
                int w = (int) (bitmapOptions.outWidth * displayCoefficient);
                int h = (int) (bitmapOptions.outHeight * displayCoefficient);
                if (Log.isEnabled()) {
                    Log.warn("ChatLogLImageItemViewHolder", new StringBuilder()
                            .append("tempPostedImage: roomId: ").append(roomId).append(", postId: ").append(postId)
                            .append(", options: [").append(bitmapOptions.outWidth).append("*")
                            .append(bitmapOptions.outHeight).append(", ")
                            .append(bitmapOptions.outMimeType)
                            .append("] \u2192 [").append(w).append("*").append(h).append("]")
                            .toString());
                }
                imageView.getLayoutParams().width = w;
                imageView.getLayoutParams().height = h;
                imageView.setColorFilter(null);
                loadImageFile(imageView, f, w, h, postId);
            } else { // not posted
                int imageWidth = 0;
                int imageHeight = 0;
                int resId = 0;
                {
                    float density = imageView.getResources().getDisplayMetrics().density;
                    // A fixed 148x128 dp box converted to pixels; at density 2.0 it becomes
                    // 296x256 px.
                    imageWidth = (int) (148.0f * density);
                    imageHeight = (int) (128.0f * density);
                    imageView.getLayoutParams().width = imageWidth;
                    imageView.getLayoutParams().height = imageHeight;
                    boolean dominantBlack;
                    // For a non-negative colour, isDominantBlack reads the raw value to choose the
                    // dark or light drawable set. getDominantColor then replaces it with the
                    // colour used for the OVERLAY filter.
                    if (color >= 0) {
                        dominantBlack = AppUtils.isDominantBlack(color);
                        color = AppUtils.getDominantColor(color);
                        if (Log.isEnabled()) {
                            Log.warn("ChatLogLImageItemViewHolder", String.format("dominantColor:%08x ", color));
                        }
                        imageView.setColorFilter(color, PorterDuff.Mode.OVERLAY);
                    } else {
                        imageView.setColorFilter(null);
                        dominantBlack = false;
                    }
                    ImageCompletionData.STATE state = data.getImageCompletionState();
                    int resIdCompletionState = -1;
                    boolean showBroken = false;
                    boolean showProgress = false;
                    // By ordinal: 0 shows the image with no text; 1 and 6 show the try-connecting
                    // text; 2 and 4 show the connecting text; 3 and 5 show the image plus the
                    // progress bar; 8 shows the failure text. Any other ordinal leaves the text
                    // hidden and the image invisible.
                    switch (state.ordinal()) {
                        case 0:
                            showBroken = true;
                            break;

                        case 1:
                        //-- fallthrough --//
                        case 6:
                        {
                            resIdCompletionState = R.string.complementing_image_try_connecting;
                        }
                        break;

                        case 2:
                        //-- fallthrough --//
                        case 4:
                        {
                            resIdCompletionState = R.string.complementing_connecting;
                        }
                        break;

                        case 3:
                        //-- fallthrough --//
                        case 5:
                        {
                            showBroken = true;
                            showProgress = true;
                        }
                        break;

                        case 8:
                        {
                            resIdCompletionState = R.string.complementing_image_failure;
                        }
                        break;

                        default:
                            break;
                    }
                    // -1 marks "no text"; resource ids are positive, so a test for greater than
                    // zero separates the two.
                    if (resIdCompletionState > 0) {
                        completionStateView.setVisibility(View.VISIBLE);
                        completionStateView.setText(resIdCompletionState);
                    }
                    if (showBroken) {
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the 148x128 box taking up layout space.
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    if (showProgress) {
                        imageLoadingBar.setVisibility(View.VISIBLE);
                    }
                    // Picks one of four drawables: the _b variant when the colour is dominant
                    // black, and the now_printing variant when progress is shown. For example,
                    // dominant black with ordinal 3 gives now_printing_b.
                    resId = dominantBlack ?
                            (showProgress ? R.drawable.now_printing_b : R.drawable.unreceived_b)
                            : (showProgress ? R.drawable.now_printing : R.drawable.unreceived);
                    // The placeholder is loaded at the box size even when the image stays
                    // invisible.
                    loadImage(imageView, resId, imageWidth, imageHeight);
                }
                // Replaces the tap handler set above, so a placeholder cannot open the image
                // viewer.
                imageView.setOnClickListener(null);
            }
        }
        // Listeners are cleared first, so a recycled row keeps no handler from an earlier entry
        // when the source row is hidden or belongs to the main user.
        ImageView sourceIcon = sourceLayout.findViewById(R.id.source_icon);
        sourceIcon.setOnClickListener(null);
        sourceLayout.setOnClickListener(null);
        // The source row appears only when the entry has a positive source user id and a non-empty
        // name.
        if (data.getSourceUserId() <= 0 || data.getSourceUserName() == null || data.getSourceUserName().isEmpty()) {
            sourceLayout.setVisibility(View.GONE);
            // setMaskMode reports whether anything changed; only then is the layout invalidated
            // for a redraw.
            boolean invalidate = imageView.setMaskMode(0);
            if (invalidate) {
                imageLayout.invalidate();
            }
        } else {
            TextView sourceNameView = sourceLayout.findViewById(R.id.source_name);
            File sourceUserIcon = new File(CommonVariable.getInstance().getUtilPath(data.getSourceUserId()));
            if (sourceUserIcon.exists()) {
                // Passing 0,0 makes loadImage skip the resize, so the icon loads at its file size.
                loadImage(sourceIcon, sourceUserIcon, 0, 0);
            } else {
                // A generated colour icon is set on the view before loadUserIcon is called with
                // the same id and name.
                setImageBitmapOnView(sourceIcon, CommonVariable.getInstance().createColorIcon(data.getSourceUserId(), data.getSourceUserName()));
                loadUserIcon(sourceIcon, data.getSourceUserId(), data.getSourceUserName());
            }
            // Only other users' rows react to taps; a tap asks the room logic for the source
            // user's info.
            if (data.getSourceUserId() != MainUserData.getInstance().userId) {
                sourceLayout.setOnClickListener(null);
                sourceIcon.setOnClickListener(null);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Log.isEnabled()) {
                            Log.warn("ChatLogLImageItemViewHolder", new StringBuilder()
                                    .append("OnClick: ").append(data.getSourceUserId()).toString());
                        }
                        roomLogic.requestUserInfo(data.getSourceUserId());
                    }
                };
                sourceLayout.setOnClickListener(listener);
                sourceIcon.setOnClickListener(listener);
            }
            sourceNameView.setText(data.getSourceUserName());
            sourceLayout.setVisibility(View.VISIBLE);
            // Mask mode 2 while the source row is shown, in contrast to 0 when it is hidden.
            boolean invalidate = imageView.setMaskMode(2);
            if (invalidate) {
                imageLayout.invalidate();
            }
        }
        // The forwarded row is optional in the layout; when it is missing, this whole step is
        // skipped.
        if (forwardedLayout != null) {
            SqliteWrapper dbWrapper = SqliteWrapper.getInstance();
            Context context = imageView.getContext();
            // A count of zero or less hides the row and clears its listener; a positive count is
            // shown in the transferred text.
            int forwardedCount = dbWrapper.getPosterCount(context, data.getRoomId(), data.getPostId());
            if (forwardedCount > 0) {
                TextView forwardedText = forwardedLayout.findViewById(R.id.forwarded_text);
                forwardedText.setText(context.getString(R.string.room_post_transferred, forwardedCount));
                forwardedLayout.setVisibility(View.VISIBLE);
                forwardedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        roomLogic.showForwardedList(data);
                    }
                });
                // This runs after the source step, so a positive forwarded count sets mode 2 even
                // when the source step set mode 0.
                boolean invalidate = imageView.setMaskMode(2);
                if (invalidate) {
                    imageLayout.invalidate();
                }
            } else {
                forwardedLayout.setOnClickListener(null);
                forwardedLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A File loads from disk and an Integer loads a drawable resource. Any other value, including
     * null, only cancels the pending request on the view and leaves its current image. Resize
     * applies only when both w and h are non-zero, and now_printing is shown while the load runs.
     */
    public final void loadImage(ImageView imageView, Object imageUri, int w, int h) {
        RequestCreator imageRequest = null;
        if (imageUri instanceof File) {
            imageRequest = Picasso.get().load((File) imageUri);
        } else if (imageUri instanceof Integer) {
            imageRequest = Picasso.get().load((int) imageUri);
        } else {
            Picasso.get().cancelRequest(imageView);
            return;
        }
        if (w != 0 && h != 0) {
            imageRequest.resize(w, h);
        }
        imageRequest.placeholder(R.drawable.now_printing);
        imageRequest.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                // Cancelling after completion detaches Picasso's finished request from the view;
                // both outcomes do the same.
                Picasso.get().cancelRequest(imageView);
            }

            @Override
            public void onError(Exception e) {
                Picasso.get().cancelRequest(imageView);
                if (Log.isEnabled()) {
                    Log.warn("ChatLogLImageItemViewHolder", "setImageWithPicasso into onError POSTED");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The detected format is cached in the shared imageFormats map, keyed by postId, and the
     * lookup, detection and insert all run under a lock on that map. If detection throws
     * IOException, nothing is loaded and nothing is cached, so the next bind tries again.
     */
    public final void loadImageFile(ImageView imageView, File file, int w, int h, int postId) {
        ImageType.Format format = null;
        synchronized (ChatLogItemViewHolderBase.imageFormats) {
            format = ChatLogItemViewHolderBase.imageFormats.get(postId);
            if (format == null) {
                try {
                    format = AppUtils.getImageFormat(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                ChatLogItemViewHolderBase.imageFormats.put(postId, format);
            }
        }

        // For a GIF the Picasso request is cancelled first, so a pending static load cannot
        // replace the animation. Glide caches the file on disk, skips the memory cache and scales
        // it to w by h.
        if (format == ImageType.Format.GIF) {
            Picasso.get().cancelRequest(imageView);

            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .override(w, h);
            Glide.with(imageView.getContext())
                    .load(file)
                    .apply(requestOptions)
                    .into(new DrawableImageViewTarget(imageView));


        } else {
            // Every non-GIF format goes through the Picasso path at the same size.
            loadImage(imageView, file, w, h);
        }
    }
}
