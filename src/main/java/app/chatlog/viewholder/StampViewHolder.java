/*
 * Shows a stamp post. The content is parsed into a Stamp, whose image comes from a local cache or
 * is downloaded, saved and then drawn. The Stamp object is stored as a view tag, and the download
 * callback draws only if the view still holds that same object, so a recycled row does not show
 * another post's stamp. Tapping the image passes the stamp to the room logic.
 */
package app.chatlog.viewholder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.welvorix.callback.ImageManager;
import app.model.BinaryListener;
import app.storage.Log;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.chatlog.Stamp;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import androidx.recyclerview.widget.SortedList;

public class StampViewHolder extends ReadStatusViewHolder
{
    public ImageView stampView;

    public StampViewHolder(@NonNull SortedList<ChatLogData> items, @NonNull RoomLogic roomLogic, @NonNull View itemView) {
        super(items, roomLogic, itemView);
    }

    @Override
    public void initViews(@NonNull View parentView)
    {
        super.initViews(parentView);

        this.stampView = parentView.findViewById(R.id.stamp);
    }


    @Override
    public void bindData(@NonNull final ChatLogData logData)
    {
        super.bindData(logData);

        final Stamp stamp = AppUtils.parseStamp(logData.getPostContent(), true);
        // Set before any loading starts. The download callback compares this tag by identity, so a
        // later bind counts as different even with an equal stamp.
        stampView.setTag(R.id.stamp, stamp);

        stampView.setOnClickListener(null);
        // A null stamp makes the click do nothing.
        stampView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stamp == null)
                {
                    return;
                }

                if (Log.isEnabled())
                {
                    Log.warn("ChatLogRStampItemViewHolder", new StringBuilder("OnClick: id=").append(stamp.getId()).append(", index=").append(stamp.getIndex()).toString());
                }
                roomLogic.onStampSelected(stamp);
            }
        });

        // Without a stamp the image is cleared so the recycled row shows nothing.
        if (stamp == null)
        {
            this.setImageBitmapOnView(this.stampView, null);
            return;
        }

        final Bitmap cachedBitmap = CommonVariable.getInstance().loadSystemBitmap(this.stampView.getContext(), stamp.getId(), stamp.getIndex());
        if (cachedBitmap != null)
        {
            this.setImageBitmapOnView(this.stampView, cachedBitmap);
        }
        else
        {
            // Cleared while the frame downloads so the previous stamp is not shown meanwhile.
            this.setImageBitmapOnView(this.stampView, null);
            ImageManager.getInstance().loadStampFrameImage(stamp.getId(), stamp.getIndex(), new BinaryListener()
            {
                @Override
                public void onBytes(byte[] bytes)
                {
                    if (bytes == null) return;

                    Bitmap frameBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // Saved before the tag check, so the bytes are stored even if the row now
                    // shows another stamp.
                    CommonVariable.getInstance().saveSystemData(StampViewHolder.this.stampView.getContext(), stamp.getId(), stamp.getIndex(), bytes);
                    if (stampView.getTag(R.id.stamp) != stamp) return;
                    setImageBitmapOnView(stampView, frameBitmap);
                }

            });
        }
    }
}
