/*
 * Binds each UserData in the list to a friend row: the display name, an icon loaded from file or
 * drawn as a color bitmap, and, where a private room with the friend exists, a post count and the
 * latest post's summary and time. Rows are inflated only when no recycled view is usable and are
 * reached through a FriendViewHolder kept in the view's tag, and the database wrapper singleton is
 * queried on every bind.
 */
package app.ui.maintab.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Callback;

public class FriendListAdapter extends ArrayAdapter<UserData> {

    public LayoutInflater inflater = null;

    public FriendListAdapter(Context context, int textViewResourceId, List<UserData> objects) {
        super(context, textViewResourceId, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SqliteWrapper db = SqliteWrapper.getInstance();
        View view = convertView;
        final UserData user = this.getItem(position);
        FriendViewHolder holder;

        // A recycled view without a holder tag is treated like a missing one and inflated fresh,
        // so the cast in the else branch only ever sees a FriendViewHolder.
        if (view == null || view.getTag() == null) {
            view = inflater.inflate(R.layout.friend_listview, null);
            holder = new FriendViewHolder();
            holder.name = view.findViewById(R.id.friendName);
            holder.comment = view.findViewById(R.id.friendComment);
            holder.icon = view.findViewById(R.id.friendIcon);
            holder.lastPostAt = view.findViewById(R.id.lastPostAt);
            holder.postCount = view.findViewById(R.id.postCount);
            view.setTag(holder);
        } else {
            holder = (FriendViewHolder) view.getTag();
        }

        final long opponentId = user.getId();

        // The locally stored nickname wins; an empty result falls back to the name carried by
        // UserData.
        String name = db.getNickName(getContext(), opponentId);
        if (name.isEmpty()) {
            name = user.getName();
        }
        holder.name.setText(name);

        //comment
        holder.comment.setText(user.getSelfIntro());

        final ImageView icon = holder.icon;

        // When the icon file exists Picasso loads and fits it, and on a load error a color bitmap
        // built from the id and name is set; when the file is absent, cancelRequest first stops
        // any earlier load into this recycled ImageView from overwriting that bitmap.
        File iconFile = new File(CommonVariable.getInstance().getUtilPath(opponentId));
        if (iconFile.exists()) {
            RequestCreator request = Picasso.get().load(iconFile);
            request.fit();

            request.into(icon, new Callback() {
                @Override
                public void onSuccess() {
                    Picasso.get().cancelRequest(icon);
                }

                @Override
                public void onError(Exception e) {
                    Picasso.get().cancelRequest(icon);
                    final Bitmap bitmap = CommonVariable.getInstance().createColorIcon(opponentId, user.getName());
                    icon.setImageBitmap(bitmap);
                }
            });

        } else {
            Picasso.get().cancelRequest(icon);
            final Bitmap bitmap = CommonVariable.getInstance().createColorIcon(opponentId, user.getName());
            icon.setImageBitmap(bitmap);
        }

        // A result of -1 is taken as no private room with this friend; then count and time are
        // hidden and the self-intro set above stays as the comment.
        final long privateRoomId = db.findPrivateRoomId(getContext(), opponentId);
        if (privateRoomId != -1) {

            long cnt = db.countChatLogsBefore(getContext(), privateRoomId, 0);
            if (cnt > 0) {
                holder.postCount.setText("" + cnt);
                holder.postCount.setVisibility(View.VISIBLE);
            } else {
                holder.postCount.setVisibility(View.GONE);
            }

            // With a room but no latest log the comment is blanked, so the self-intro is shown
            // only when no private room exists.
            ChatLogData lastLog = db.getLatestChatLog(getContext(), privateRoomId, 0);
            if (lastLog == null) {
                holder.comment.setText("");
                holder.lastPostAt.setVisibility(View.GONE);
            } else {

                String comment = AppUtils.getPostSummary(getContext(), lastLog);
                holder.comment.setText(comment);

                comment = AppUtils.formatPostTime(lastLog.getPostAt());
                holder.lastPostAt.setText(comment);
                holder.lastPostAt.setVisibility(View.VISIBLE);
            }

        } else {
            holder.postCount.setVisibility(View.GONE);
            holder.lastPostAt.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Returning false for every position disables all rows, so the list does not report taps on
     * them as item clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public static class FriendViewHolder {
        public TextView name;
        public TextView comment;
        public ImageView icon;
        public TextView lastPostAt;
        public TextView postCount;
    }


}
