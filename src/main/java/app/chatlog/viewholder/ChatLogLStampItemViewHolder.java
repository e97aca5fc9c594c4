/*
 * Binds a stamp row. The post content is parsed into a Stamp, which is kept as the view's tag and
 * used to find the image. A bitmap already on this device is shown at once. Otherwise the view is
 * blanked, the frame is fetched through ImageManager and saved with saveSystemData so later binds
 * find it locally, and it is drawn only if the view still carries the same Stamp. A tap passes the
 * stamp to roomLogic.onStampSelected.
 */
package app.chatlog.viewholder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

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

/**
 * Row for a stamp image parsed from the post content.
 */
public class ChatLogLStampItemViewHolder extends ChatLogViewHolder {

    public ImageView stampView;

    public ChatLogLStampItemViewHolder(
            SortedList<ChatLogData> dataSource,
            RoomLogic roomLogic,
            View view
    ) {
        super(dataSource, roomLogic, view);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);

        stampView = (ImageView) view.findViewById(R.id.stamp);
    }

    @Override
    public void bindData(ChatLogData data) {
        super.bindData(data);

        // A null result is handled further down: the tap handler then does nothing and the image
        // is cleared.
        final Stamp stamp = AppUtils.parseStamp(data.getPostContent(), true);
        // The tag is compared by identity in the download callback, and each bind parses a new
        // Stamp object. A rebind therefore counts as a different stamp even when the id and index
        // are the same.
        stampView.setTag(R.id.stamp, stamp);
        // The old listener is cleared first, and the new handler ignores a stamp that failed to
        // parse.
        stampView.setOnClickListener(null);
        stampView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stamp == null) {
                    return;
                }

                if (Log.isEnabled()) {
                    Log.warn("ChatLogLStampItemViewHolder",
                            AppUtils.newBuilderWith("OnClick: id=").append(stamp.getId())
                                    .append(", index=").append(stamp.getIndex()).toString());
                }
                roomLogic.onStampSelected(stamp);
            }
        });

        // A null stamp clears the image so a recycled row shows no stale stamp.
        if (stamp == null) {
            setImageBitmapOnView(stampView, null);
        } else {
            // A null bitmap is taken to mean no local copy for this id and index.
            final Bitmap bitmap = CommonVariable.getInstance()
                    .loadSystemBitmap(stampView.getContext(), stamp.getId(), stamp.getIndex());
            // No local copy, so the frame is downloaded, saved for next time and then shown.
            if (bitmap == null) {
                setImageBitmapOnView(stampView, null);
                ImageManager.getInstance().loadStampFrameImage(stamp.getId(), stamp.getIndex(), new BinaryListener() {
                    @Override
                    public void onBytes(byte[] bytes) {
                        // A null byte array leaves the view as it was.
                        if (bytes != null) {
                            // The raw bytes are saved even when decoding yields no bitmap. In that
                            // case a still-matching view is set to null, as decodeByteArray
                            // returns null for data it cannot decode.
                            Bitmap stampImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            CommonVariable.getInstance()
                                    .saveSystemData(stampView.getContext(), stamp.getId(), stamp.getIndex(), bytes);
                            // This callback may arrive after the holder was rebound to another
                            // post; the tag check skips a stamp that no longer belongs here.
                            if (stampView.getTag(R.id.stamp) == stamp) {
                                setImageBitmapOnView(stampView, stampImage);
                            }
                        }
                    }
                });
            } else {
                setImageBitmapOnView(stampView, bitmap);
            }
        }
    }
}
