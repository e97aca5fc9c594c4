/*
 * Base view holder for chat-log rows that show a time, mask and deletion-timer marks, and a speech
 * balloon. bindData fills the time (adding post id and poster in debug builds), resets and sets
 * the two marks, and tags the row with the post id. Then updateBalloon looks at the previous entry
 * in the shared sorted list to decide whether the row shows the poster's icon or only spacing.
 * loadUserIcon fetches a user's icon from the server and saves it to a file, and loadIconFromFile
 * draws that file with Picasso, using a generated color icon when the file cannot be loaded. The
 * row tag written in bindData lets a finished download tell whether the row was rebound in the
 * meantime.
 */
package app.chatlog.viewholder;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chat.viewholder.ChatLogViewHolder;
import app.welvorix.callback.ImageLoadHandler;
import app.welvorix.callback.ImageManager;
import app.model.BinaryListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;


import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.util.ImageType;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.android.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.SortedList;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Callback;
import crypto.text.TextUtils2;

public class ChatLogItemViewHolderBase extends ChatLogViewHolder
{
    public TextView timeView;
    public boolean showDate = true;

    public ImageView deleteMarkView;
    public ImageView maskMarkView;

    public View itemView;

    // チャットログ内のすべてのデータ
    @NonNull public final SortedList<ChatLogData> items;

    /**
     * Shared by every instance: it holds the user ids whose icon download is still running, so a
     * second bind for the same user starts no second request. An id is removed when its response
     * arrives, even when no bytes came back.
     */
    public static final ArrayList<Long> downloadingUserIds = new ArrayList<>();

    public final static HashMap<Integer, ImageType.Format> imageFormats = new HashMap<Integer, ImageType.Format>();



    /**
     * itemView is kept in its own field because updateBalloon and loadUserIcon read it to find the
     * balloon views and the row tag.
     */
    public ChatLogItemViewHolderBase(@NonNull SortedList<ChatLogData> items, @NonNull View itemView)
    {
        super(itemView);
        this.items = items;

        this.itemView = itemView;
    }

    @Override
    public void initViews(@NonNull View parentView)
    {
        this.timeView = (TextView)parentView.findViewById(R.id.time);

        // Either mark view may be absent from a given layout; bindData checks both for null before
        // using them.
        this.maskMarkView = (ImageView)parentView.findViewById(com.veldevo.welvorix.android.R.id.mask_mark);
        this.deleteMarkView = (ImageView)parentView.findViewById(com.veldevo.welvorix.android.R.id.delete_mark);
    }

    /**
     * True only for post types 0, 28, 35, 32 and 33. Only these rows get balloon handling, and a
     * previous entry of any other type makes the current row start a new run.
     */
    public final boolean isBalloonPostType(@NonNull ChatLogData postData)
    {
        switch (postData.getPostType())
        {
            case 0:
            case 28:
            case 35:
            case 32:
            case 33:
                return true;

            default:
                return false;
        }
    }

    /**
     * Groups consecutive balloon posts by one poster: the first post of a run shows the icon
     * layout and later posts show the spacer. Example: entries at positions 4 and 5, both of type
     * 0 and both posted by user 7, give position 5 first = false, so rect_balloon becomes visible
     * and balloon is hidden. Rows of other types leave both views untouched.
     */
    public final void updateBalloon(@NonNull ChatLogData postData)
    {
        if (isBalloonPostType(postData))
        {
            boolean first = true;

            View iconLayout = itemView.findViewById(com.veldevo.welvorix.android.R.id.balloon);
            View spaceLayout = itemView.findViewById(com.veldevo.welvorix.android.R.id.rect_balloon);

            // Locking the shared list keeps indexOf and get consistent with each other while other
            // code holding the same lock changes the list.
            synchronized (items)
            {
                // If the post is not in the list, indexOf gives -1, before becomes -2, and the row
                // is treated as the first of a run.
                int pos = items.indexOf(postData);
                int before = pos - 1;
                if (before >= 0)
                {
                    ChatLogData previousPost = this.items.get(before);
                    if (previousPost != null)
                    {
                        if (previousPost.getPostBy() == postData.getPostBy() && isBalloonPostType(previousPost))
                            first = false;
                    }
                }
            }

            // Each branch switches views only when its target layout is not yet visible, so
            // rebinding a row in the same state leaves the views alone.
            if (!first)
            {
                // 連続発言の２つ目以降
                if (spaceLayout.getVisibility() != View.VISIBLE)
                {
                    spaceLayout.setVisibility(View.VISIBLE);
                    iconLayout.setVisibility(View.GONE);
                }
            }
            else
            {
                if (iconLayout.getVisibility() != View.VISIBLE)
                {
                    iconLayout.setVisibility(View.VISIBLE);
                    spaceLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void bindData(@NonNull ChatLogData postData)
    {
        // Debug builds show three lines, for example "id:12", "by:7" and the formatted time. Other
        // builds show only the time. Both treat postAt as epoch milliseconds, as java.util.Date
        // requires.
        if (ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG)
            this.timeView.setText(new StringBuilder("id:").append(postData.getPostId())
                .append("\nby:").append(postData.getPostBy())
                .append("\n").append(TextUtils2.timeFormat.format(new Date(postData.getPostAt())))
                .toString());
        else
            this.timeView.setText(TextUtils2.timeFormat.format(new Date(postData.getPostAt())));


        // マスクマーク
        if(this.maskMarkView != null) {
            // Cleared first so a recycled row does not keep the previous post's mark; the drawable
            // is tinted white with SRC_ATOP before it is set.
            this.maskMarkView.setImageDrawable(null);
            if (postData.isMask()) {
                Drawable drawableMask =
                        this.maskMarkView.getContext().getDrawable(com.veldevo.welvorix.android.R.drawable.room_mask_on);
                drawableMask.setColorFilter(
                        ContextCompat.getColor(
                                this.maskMarkView.getContext().getApplicationContext(),
                                com.veldevo.welvorix.android.R.color.text_white),
                        PorterDuff.Mode.SRC_ATOP
                );
                this.maskMarkView.setImageDrawable(drawableMask);
                this.maskMarkView.setVisibility(View.VISIBLE);
            } else {
                this.maskMarkView.setVisibility(View.GONE);
            }
        }

        // 削除タイマーマーク
        if(this.deleteMarkView != null) {
            // Same reset-then-tint pattern as the mask mark, driven by isDeletionReservation.
            this.deleteMarkView.setImageDrawable(null);
            if (postData.isDeletionReservation()) {
                Drawable drawableMask =
                        this.deleteMarkView.getContext().getDrawable(com.veldevo.welvorix.android.R.drawable.room_delete_timer_on);
                drawableMask.setColorFilter(
                        ContextCompat.getColor(
                                this.deleteMarkView.getContext().getApplicationContext(),
                                com.veldevo.welvorix.android.R.color.text_white),
                        PorterDuff.Mode.SRC_ATOP
                );
                this.deleteMarkView.setImageDrawable(drawableMask);
                this.deleteMarkView.setVisibility(View.VISIBLE);
            } else {
                this.deleteMarkView.setVisibility(View.GONE);
            }
        }

        // The row tag is the post id; loadUserIcon captures it before a download and compares it
        // after the download finishes.
        this.itemView.setTag(postData.getPostId());

        this.updateBalloon(postData);
    }

    /**
     * Runs at most one server request per user id at a time. While a request for userId is
     * pending, further calls return at once and their image view keeps what it already shows. The
     * response bytes are saved under the user's util path and then drawn from that file.
     */
    public void loadUserIcon(@NonNull final ImageView imageView, final long userId, final String userName)
    {
        //ロード中の判定
        if (downloadingUserIds.contains(userId)) return;

        if (Log.isEnabled()) Log.warn("ChatLogItemViewHolderBase", "user icon downloadingList add: " + userId);
        downloadingUserIds.add(userId);

        ImageManager imageManager = ImageManager.getInstance();
        // Captured now so the callback can tell whether the row was rebound to another post before
        // the response arrived.
        final Object boundTag = itemView.getTag();
        BinaryListener listener = new BinaryListener()
        {
            @Override
            public void onBytes(byte[] bytes)
            {
                downloadingUserIds.remove(userId);
                // A null response ends here with nothing saved; the id was already removed, so a
                // later bind may try again.
                if (bytes == null) return;

                if (Log.isEnabled()) Log.warn("ChatLogItemViewHolderBase", new StringBuilder("user icon downloadingList remove: ").append(userId).toString());

                CommonVariable.getInstance().saveUtilData(userId, bytes);

                File iconFile = new File(CommonVariable.getInstance().getUtilPath(userId));
                // The icon is drawn only after the bytes were saved to file and that file exists,
                // and only while the row still shows the same post.
                if (iconFile.exists() && Objects.equals(boundTag, itemView.getTag()))
                {
                    loadIconFromFile(imageView, iconFile, userId, userName);
                }
            }
        };
        PostRequest request = RequestFactory.createPostRequest(new ImageLoadHandler(imageManager, null, listener));
        JSONObject params = new JSONObject();
        try
        {
            params.put("user_id", userId);
            params.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(params);
        }
        catch (JSONException e)
        {
            // A JSONException while building the parameters is rethrown unchecked and no request
            // is sent.
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest)request).execute(ApiEndpoints.userInfo, params.toString());
    }

    /**
     * Posts the change to the view's message queue so it runs on the UI thread even when called
     * from a network callback; a null bitmap clears the view.
     */
    public void setImageBitmapOnView(@NonNull final ImageView imageView, @Nullable final Bitmap bitmap)
    {
        imageView.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * fit() scales the file to the view's size. If Picasso cannot load the file, the user's
     * generated color icon is set instead.
     */
    public void loadIconFromFile(@NonNull final ImageView imageView, @NonNull File path, final long userId, final String userName)
    {
        RequestCreator request = Picasso.get().load(path);
        request.fit();
        request.into(imageView, new Callback() {
            @Override
            public void onSuccess()
            {
                Picasso picasso = Picasso.get();
                picasso.cancelRequest(imageView);
            }

            @Override
            public void onError(Exception e) {
                    Picasso picasso = Picasso.get();
                    picasso.cancelRequest(imageView);
                    Bitmap bitmap = CommonVariable.getInstance().createColorIcon(userId, userName);
                    imageView.setImageBitmap(bitmap);
            }
        });

    }




}
