/*
 * Binds the sender part of a chat row: the poster's icon, which asks for that user's info when
 * tapped, and the poster's name. This runs on top of the base holder's binding. The room logic is
 * kept for the click handling and for the private-room check.
 */
package app.chatlog.viewholder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.EventLogger;
import app.db.SqliteWrapper;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.android.R;

import java.io.File;
import androidx.recyclerview.widget.SortedList;

public class ChatLogViewHolder extends ChatLogItemViewHolderBase {

    public final RoomLogic roomLogic;

    public ImageView iconView;
    public TextView nameView;

    public ChatLogViewHolder(
            SortedList<ChatLogData> dataSource,
            RoomLogic roomLogic,
            View view
    ) {
        super(dataSource, view);
        this.roomLogic = roomLogic;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);

        iconView = (ImageView) view.findViewById(R.id.icon);
        nameView = (TextView) view.findViewById(com.veldevo.welvorix.android.R.id.name);
    }

    @Override
    public void bindData(final ChatLogData data) {
        super.bindData(data);

        //アイコン
        File file = new File(CommonVariable.getInstance().getUtilPath(data.getPostBy()));
        // A cached icon file for the poster is loaded directly. Otherwise a color icon built from
        // the user id and name is shown at once while loadUserIcon fetches the real one.
        if (file.exists()) {
            loadIconFromFile(iconView, file, data.getPostBy(), data.getPostUserName());
        } else {
            Bitmap icon = CommonVariable.getInstance().createColorIcon(data.getPostBy(), data.getPostUserName());
            setImageBitmapOnView(iconView, icon);
            loadUserIcon(iconView, data.getPostBy(), data.getPostUserName());
        }
        // A new listener is set on each bind, so a reused row asks for info on its current poster.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.isEnabled()) {
                    Log.warn("ChatLogLItemViewHolderBase",
                            AppUtils.newBuilderWith("OnClick: ").append(data.getPostBy()).toString());
                }
                EventLogger.logEvent(FACustomEvent.USER_ICON);
                roomLogic.requestUserInfo(data.getPostBy());
            }
        });

        //名前
        String customName = SqliteWrapper.getInstance().getNickName(
                nameView.getContext(), data.getPostBy());
        // Names are hidden in private rooms. A locally set nickname wins over the posted name, and
        // getNickName must return non-null because isEmpty is called on its result.
        boolean isPrivate = roomLogic.isPrivateRoom();
        nameView.setVisibility(isPrivate ? View.GONE : View.VISIBLE);
        nameView.setText(customName.isEmpty() ? data.getPostUserName() : customName);
    }
}
