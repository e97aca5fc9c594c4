/*
 * Shows a shared contact card. The post content is parsed into an id, a name and a
 * self-introduction, and the name and introduction go into text views. The icon comes from a
 * cached file; if there is none, a generated color icon is shown and the real icon is downloaded.
 * Tapping the card or its icon asks the room logic for that user's information.
 */
package app.chatlog.viewholder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.stream.file.ReceivedFile;
import app.util.AppUtils;


import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.android.R;

import java.io.File;
import androidx.recyclerview.widget.SortedList;

/**
 * 連絡先の表示を行う ViewHolder
 */
public class ContactViewHolder extends ChatLogViewHolder
{
    public LinearLayout contactLayout;
    public TextView contactNameView;
    public TextView contactIntroView;
    public ImageView contactIconView;

    public ContactViewHolder(@NonNull SortedList<ChatLogData> items, @NonNull RoomLogic roomLogic, @NonNull View itemView)
    {
        super(items, roomLogic, itemView);
    }

    @Override
    public void initViews(@NonNull View parentView)
    {
        super.initViews(parentView);

        this.contactLayout = (LinearLayout) parentView.findViewById(R.id.contact);

        this.contactNameView = parentView.findViewById(com.veldevo.welvorix.android.R.id.contact_name);
        this.contactIntroView = parentView.findViewById(com.veldevo.welvorix.android.R.id.contact_self_intro);
        this.contactIconView = parentView.findViewById(com.veldevo.welvorix.android.R.id.contact_icon);
    }

    @Override
    public void bindData(@NonNull ChatLogData postData)
    {
        super.bindData(postData);

        // The self-introduction is carried in the parsed object's url field.
        final ReceivedFile contact = AppUtils.parseReceivedFile(postData.getPostContent());
        final long userId = contact.id;
        final String userName = contact.name;
        String selfIntroduce = contact.url;

        this.contactNameView.setText(userName);
        this.contactIntroView.setText(selfIntroduce);

        String iconPath = CommonVariable.getInstance().getUtilPath(userId);
        final File iconFile = new File(iconPath);
        boolean exists = iconFile.exists();
        // With a cached file, the icon is drawn from it directly and no download starts.
        if (exists)
        {
            loadIconFromFile(this.contactIconView, iconFile, userId, userName);
        }
        else
        {
            // Without a file, a color icon built from the id and name is shown at once, so the row
            // is not blank while loadUserIcon fetches the real icon.
            Bitmap bitmap = CommonVariable.getInstance().createColorIcon(userId, userName);
            setImageBitmapOnView(this.contactIconView, bitmap);
            this.loadUserIcon(this.contactIconView, userId, userName);
        }

        // The listeners are attached only when a name was parsed; userId is final, so a click
        // requests the id from this bind.
        if (userName != null)
        {
            View.OnClickListener clickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    roomLogic.requestUserInfo(userId);
                }
            };
            this.contactLayout.setOnClickListener(clickListener);
            this.contactIconView.setOnClickListener(clickListener);
        }
    }
}
