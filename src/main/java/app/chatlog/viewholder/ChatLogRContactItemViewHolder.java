/*
 * Binds a contact-card row. The post content is parsed into a ReceivedFile whose id and name
 * describe the shared contact and whose url field holds the intro text. The icon is found by the
 * contact's id under the util path. A file there is loaded directly; otherwise a color icon built
 * from id and name fills in while loadUserIcon fetches the real one. A tap on the card or the icon
 * asks roomLogic for that contact's user info.
 */
package app.chatlog.viewholder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.stream.file.ReceivedFile;
import app.util.AppUtils;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.android.R;

import java.io.File;
import androidx.recyclerview.widget.SortedList;

/**
 * Contact card parsed from the post content; field url is shown as the intro text.
 */
public class ChatLogRContactItemViewHolder extends ReadStatusViewHolder {

    public LinearLayout contactLayout;
    public TextView nameView;
    public TextView introView;
    public ImageView iconView;

    public ChatLogRContactItemViewHolder(
            SortedList<ChatLogData> dataSource,
            RoomLogic roomLogic,
            View view
    ) {
        super(dataSource, roomLogic, view);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);

        contactLayout = (LinearLayout) view.findViewById(R.id.contact);
        nameView = (TextView) view.findViewById(com.veldevo.welvorix.android.R.id.contact_name);
        introView = (TextView) view.findViewById(com.veldevo.welvorix.android.R.id.contact_self_intro);
        iconView = (ImageView) view.findViewById(com.veldevo.welvorix.android.R.id.contact_icon);
    }

    @Override
    public void bindData(ChatLogData data) {
        super.bindData(data);

        // The result is read without a check, so parseReceivedFile must return an object for every
        // contact post bound here.
        ReceivedFile receivedFile = AppUtils.parseReceivedFile(data.getPostContent());
        final long id = receivedFile.id;
        final String name = receivedFile.name;
        String intro = receivedFile.url;
        nameView.setText(name);
        introView.setText(intro);

        // Icon uses the contact's id, not the poster's; a cached file is shown directly, otherwise
        // a color icon is shown while the real one loads.
        File file = new File(
                CommonVariable.getInstance().getUtilPath(id));
        if (file.exists()) {
            loadIconFromFile(iconView, file, id, name);
        } else {
            Bitmap icon = CommonVariable.getInstance().createColorIcon(id, name);
            setImageBitmapOnView(iconView, icon);
            loadUserIcon(iconView, id, name);
        }

        // With a null name no listener is set, so a recycled row may keep the previous contact's
        // listener.
        if (name != null) {
            // One listener object serves both views, so a tap on either makes the same request.
            // The id is a captured final, so it stays this post's contact after the holder is
            // rebound.
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    roomLogic.requestUserInfo(id);
                }
            };
            contactLayout.setOnClickListener(listener);
            iconView.setOnClickListener(listener);
        }
    }
}
