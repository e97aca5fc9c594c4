/*
 * List adapter for blocked users. It binds each UserData row to a recycled or newly inflated view
 * that holds a display name, a self-intro, an icon and an unblock button. The name comes from a
 * local nickname store when one is present and falls back to the user's own name otherwise. The
 * icon loads from a cached file through Picasso and falls back to a generated color icon when the
 * file is missing or the load fails. Unblock taps are forwarded to whatever listener the shared
 * UserListHolder holds at the moment of the tap.
 */
package app.friends.unblock;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.callback.UnblockListener;
import app.welvorix.callback.UserListHolder;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.UserData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Callback;

public class UnblockUserAdapter extends ArrayAdapter<UserData> {

    public LayoutInflater inflater = null;
    /**
     * The holder is kept rather than its listener, so a listener assigned or replaced after the
     * adapter is built still gets the clicks.
     */
    public final UserListHolder actionListener;

    public UnblockUserAdapter(
            Context context,
            int resource,
            List<UserData> objects,
            final UserListHolder listener
    ) {
        super(context, resource, objects);
        // The inflater is fetched once here and reused by every getView call.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        actionListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserData userData = getItem(position);
        final ViewHolder holder;

        // A view without a ViewHolder tag is treated as new and is inflated again.
        if (convertView != null && convertView.getTag() != null)
        {
            holder = (ViewHolder)convertView.getTag();
        } else {
            // Inflated with a null parent, so the parent's layout params are not applied at
            // inflation.
            convertView = inflater.inflate(R.layout.unblock_user_listview, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.clientName);
            holder.commentView = (TextView) convertView.findViewById(R.id.clientComment);
            holder.iconView = (ImageView) convertView.findViewById(R.id.clientIcon);
            holder.unlockButton = convertView.findViewById(R.id.unlockButton);
            convertView.setTag(holder);
        }

        // Called again on every bind; getNickName must return a non-null string, because isEmpty
        // is called on the result straight away.
        String nickName = SqliteWrapper.getInstance().getNickName(getContext(), userData.getId());
        String name;
        // An empty nickname means none is set. For example, nickname "" with name "Mika" shows
        // "Mika".
        if (!nickName.isEmpty()) {
            name = nickName;
        } else {
            name = userData.getName();
        }

        holder.nameView.setText(name);

        holder.commentView.setText(userData.getSelfIntro());

        // The cached icon path is built from the user id.
        File file = new File(CommonVariable.getInstance().getUtilPath(userData.getId()));
        if (file.exists())
        {
            final ImageView imageView = holder.iconView;
            RequestCreator request = Picasso.get().load(file);
            // fit() scales the image to the ImageView's measured size; Picasso defers the load
            // until the view has been measured.
            request.fit();
            request.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // Ends Picasso's tracking of this target once the image is set.
                    Picasso.get().cancelRequest(imageView);
                }
                @Override
                public void onError(Exception e) {
                    Picasso.get().cancelRequest(imageView);
                    // Same fallback as the missing-file case, so a failed decode still shows an
                    // icon.
                    Bitmap colorIcon = CommonVariable.getInstance().createColorIcon(userData.getId(), userData.getName());
                    imageView.setImageBitmap(colorIcon);
                }
            });
        } else {
            // Cancels any load still in flight for a recycled view, so an older row's image cannot
            // overwrite this user's color icon.
            Picasso.get().cancelRequest(holder.iconView);
            Bitmap colorIcon = CommonVariable.getInstance().createColorIcon(userData.getId(), userData.getName());
            holder.iconView.setImageBitmap(colorIcon);
        }

        // A new listener is set on every bind so the click captures this row's userData rather
        // than the user the view held before it was recycled.
        holder.unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnblockListener listener = actionListener.listener;
                if (listener != null) {
                    listener.onUnblockClicked(userData);
                }
            }
        });
        return  convertView;
    }

    /**
     * Caches the row's child views on the row view's tag, so findViewById runs only when a row is
     * first inflated.
     */
    public static class ViewHolder
    {
        public TextView nameView;

        public Button unlockButton;

        public TextView commentView;

        public ImageView iconView;
    }


}
