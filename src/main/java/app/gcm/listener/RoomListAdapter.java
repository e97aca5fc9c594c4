package app.gcm.listener;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.db.SqliteWrapper;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.MarqueeView;
import com.veldevo.welvorix.core.RoomData;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Lists rooms with a per-room notification switch. Switch changes are held in selectedStates until
 * saved, and take priority over the stored value on redraw.
 */
public class RoomListAdapter extends ArrayAdapter<RoomData> {
    public Drawable commentDrawable;
    public Drawable highQualityDrawable;
    public LayoutInflater inflater;
    public Drawable lockDrawable;
    public Drawable politeDrawable;
    public HashMap<Long, Boolean> selectedStates = new HashMap();
    public Drawable visitorDrawable;

    public static class ViewHolder {
        public TextView commentView;
        public ImageView commentIconView;
        public ImageView castIconView;
        public SwitchCompat gcmSwitchView;
        public TextView gistView;
        public ImageView greetIconView;
        public ImageView limitedIconView;
        public TextView nameView;
        public MarqueeView keywordView;
        public TextView postCountView;
        public TextView lastPostAtView;
        public ImageView qualityIconView;
        public ImageView roomIconView;
        public TextView totalCommentView;
        public TextView totalVisitorView;
        public ImageView visitorIconView;
    }

    public RoomListAdapter(Context context, int textViewResourceId, List<RoomData> objects) {
        super(context, textViewResourceId, objects);
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        int black = ContextCompat.getColor(getContext().getApplicationContext(), R.color.black);
        int primary = AppUtils.resolveThemeColor(getContext().getTheme(), R.attr.colorPrimary);
        // Shared icons are loaded and tinted once here, rather than per row, because every row
        // draws them the same way.
        this.lockDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.room_lock_outline);
        this.lockDrawable.setColorFilter(black, PorterDuff.Mode.SRC_ATOP);
        this.visitorDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_nobeninnzuu);
        this.visitorDrawable.setColorFilter(primary, PorterDuff.Mode.SRC_ATOP);
        this.commentDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_comment_outline);
        this.commentDrawable.setColorFilter(primary, PorterDuff.Mode.SRC_ATOP);
        this.highQualityDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_hq);
        this.highQualityDrawable.setColorFilter(primary, PorterDuff.Mode.SRC_ATOP);
        this.politeDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_greeting);
        this.politeDrawable.setColorFilter(primary, PorterDuff.Mode.SRC_ATOP);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SqliteWrapper helper = SqliteWrapper.getInstance();
        View view = convertView;
        ViewHolder holder = null;
        final RoomData data = getItem(position);
        boolean isPrivate;
        long id;
        long userId;
        String name;
        String recentTopic;
        // A recycled view without a holder tag is rebuilt, since every later step reads the
        // holder.
        if (view == null || view.getTag() == null) {
            view = this.inflater.inflate(R.layout.set_gcm_room_listview, null);
            LinearLayout eachItems = (LinearLayout) view.findViewById(R.id.roomDataLayout);
            View roomListView = this.inflater.inflate(R.layout.room_listview, null);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the nested row fills the width and
            // wraps its height.
            roomListView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            eachItems.addView(roomListView);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.gistView = (TextView) view.findViewById(R.id.roomGist);
            holder.commentView = (TextView) view.findViewById(R.id.roomComment);
            holder.postCountView = (TextView) view.findViewById(R.id.postCount);
            holder.keywordView = (MarqueeView) view.findViewById(R.id.roomKeyword);
            holder.lastPostAtView = (TextView) view.findViewById(R.id.lastPostAt);
            holder.roomIconView = (ImageView) view.findViewById(R.id.roomIcon);
            holder.limitedIconView = (ImageView) view.findViewById(R.id.limitedIcon);
            holder.qualityIconView = (ImageView) view.findViewById(R.id.qualityIcon);
            holder.castIconView = (ImageView) view.findViewById(R.id.castIcon);
            holder.greetIconView = (ImageView) view.findViewById(R.id.greetIcon);
            holder.visitorIconView = (ImageView) view.findViewById(R.id.visitorIcon);
            holder.totalVisitorView = (TextView) view.findViewById(R.id.totalVisitor);
            holder.commentIconView = (ImageView) view.findViewById(R.id.commentIcon);
            holder.totalCommentView = (TextView) view.findViewById(R.id.totalComment);
            holder.gcmSwitchView = (SwitchCompat) view.findViewById(R.id.gcmSwitch);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final long roomId = data.getId();
        // a recycled view still carries the previous room's listener
        holder.gcmSwitchView.setOnCheckedChangeListener(null);
        // An unsaved choice in selectedStates wins over the database; rows not yet touched fall
        // back to helper.isRoomGcmEnabled.
        holder.gcmSwitchView.setChecked(this.selectedStates.containsKey(Long.valueOf(roomId)) ? this.selectedStates.get(Long.valueOf(roomId)).booleanValue() : helper.isRoomNotifyEnabled(getContext(), roomId));
        // Attached only after setChecked, so restoring the state does not write it back into
        // selectedStates as a user change.
        holder.gcmSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedStates.put(Long.valueOf(roomId), Boolean.valueOf(isChecked));
            }
        });
        // Private rooms are keyed by the opponent user, for name, icon and default bitmap; userId
        // stays 0 for other rooms.
        if (data.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex()) {
            isPrivate = true;
        } else {
            isPrivate = false;
        }
        if (isPrivate) {
            id = data.getOpponentUserId();
        } else {
            id = 0;
        }
        userId = id;
        String gist = data.getGist();
        // A room with a null or empty name gets empty name and topic text, and skips the gist and
        // count visibility changes below.
        if (data.getName() == null || data.getName().isEmpty()) {
            recentTopic = "";
            name = "";
        } else {
            if (isPrivate) {
                name = helper.getFriendName(getContext(), userId, true);
                // INVISIBLE, so the gist keeps its space.
                holder.gistView.setVisibility(View.INVISIBLE);
            } else {
                name = data.getName();
                holder.postCountView.setVisibility(View.GONE);
            }
            recentTopic = AppUtils.getRoomPostSummary(getContext(), roomId, 0L);
        }
        // Captured as final so the icon error callback can build the fallback icon from the same
        // name.
        final String fallbackName = name;
        holder.nameView.setText(fallbackName);
        holder.nameView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        holder.gistView.setText(gist);
        holder.commentView.setText(recentTopic);
        long count = helper.countChatLogsBefore(getContext(), roomId, 0L);
        if (count > 0L) {
            // Counts above 99 show as "99+", so 150 unread reads "99+".
            holder.postCountView.setText(count > 99L ? "99+" : "" + count);
            holder.postCountView.setVisibility(View.VISIBLE);
        } else {
            holder.postCountView.setVisibility(View.GONE);
        }
        String tagString = data.getTagString(" ");
        holder.keywordView.setText(tagString);
        holder.keywordView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        holder.keywordView.startMarquee();
        if (!isPrivate) {
            holder.lastPostAtView.setVisibility(View.GONE);
        } else {
            String postAt = AppUtils.formatPostTime(data.getPostAt());
            holder.lastPostAtView.setText(postAt);
            holder.lastPostAtView.setVisibility(View.VISIBLE);
        }
        File file;
        if (isPrivate) {
            file = new File(CommonVariable.getInstance().getUtilPath(userId));
        } else {
            file = new File(CommonVariable.getInstance().getRootPath(roomId));
        }
        // Picasso loads only an icon file already on disk; otherwise any pending load for this
        // recycled view is cancelled first, so it cannot overwrite the default bitmap drawn next.
        if (file.exists()) {
            final long image = isPrivate ? userId : roomId;
            final ImageView imageView = holder.roomIconView;
            RequestCreator creator = Picasso.get().load(file);
            creator.fit();
            creator.into(imageView, new Callback() {
                public void onSuccess() {
                    Picasso.get().cancelRequest(imageView);
                }

                public void onError(Exception e) {
                    Picasso.get().cancelRequest(imageView);
                    // On a decode failure the row falls back to the same generated icon as when
                    // the file is missing.
                    Bitmap failoverBitmap = CommonVariable.getInstance().createColorIcon(image, fallbackName);
                    imageView.setImageBitmap(failoverBitmap);
                }
            });
        } else {
            Picasso.get().cancelRequest(holder.roomIconView);
            Bitmap bitmap = CommonVariable.getInstance().createColorIcon(isPrivate ? userId : roomId, fallbackName);
            holder.roomIconView.setImageBitmap(bitmap);
        }
        // Indicator icons are cleared first so a recycled row never keeps the previous room's
        // images.
        holder.limitedIconView.setImageBitmap(null);
        holder.visitorIconView.setImageDrawable(null);
        holder.commentIconView.setImageDrawable(null);
        holder.qualityIconView.setImageDrawable(null);
        holder.castIconView.setImageDrawable(null);
        holder.greetIconView.setImageDrawable(null);
        if (isPrivate) {
            holder.limitedIconView.setVisibility(View.GONE);
            holder.qualityIconView.setVisibility(View.GONE);
            holder.castIconView.setVisibility(View.GONE);
            holder.greetIconView.setVisibility(View.GONE);
            holder.visitorIconView.setVisibility(View.GONE);
            holder.totalVisitorView.setVisibility(View.GONE);
            holder.commentIconView.setVisibility(View.GONE);
            holder.totalCommentView.setVisibility(View.GONE);
        } else {
            if (data.getOpenness() == RoomData.OPENNESS.PUBLIC.getIndex()) {
                holder.limitedIconView.setVisibility(View.GONE);
            } else {
                holder.limitedIconView.setVisibility(View.VISIBLE);
                holder.limitedIconView.setImageDrawable(this.lockDrawable);
            }
            if (data.isHighQualityMode()) {
                holder.qualityIconView.setVisibility(View.VISIBLE);
                holder.qualityIconView.setImageDrawable(this.highQualityDrawable);
            } else {
                // INVISIBLE, not GONE, keeps the indicator columns lined up across rows.
                holder.qualityIconView.setVisibility(View.INVISIBLE);
            }
            if (data.isHeroMode()) {
                holder.castIconView.setVisibility(View.VISIBLE);
                Drawable heroDrawable;
                if (data.getDenialGuest()) {
                    heroDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_hero_solo);
                } else {
                    heroDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_hero_multi);
                }
                // The hero icon is loaded per row and tinted on each call, unlike the shared icons
                // built in the constructor.
                heroDrawable.setColorFilter(AppUtils.resolveThemeColor(getContext().getTheme(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                holder.castIconView.setImageDrawable(heroDrawable);
            } else {
                holder.castIconView.setVisibility(View.INVISIBLE);
            }
            if (data.isPolite()) {
                holder.greetIconView.setVisibility(View.VISIBLE);
                holder.greetIconView.setImageDrawable(this.politeDrawable);
            } else {
                holder.greetIconView.setVisibility(View.INVISIBLE);
            }
            holder.visitorIconView.setVisibility(View.VISIBLE);
            holder.visitorIconView.setImageDrawable(this.visitorDrawable);
            holder.totalVisitorView.setVisibility(View.VISIBLE);
            int visitorCount = data.getTotalVisitors();
            // Counts above 99999 are capped as text, so 123456 shows "99999+".
            if (visitorCount > 99999) {
                recentTopic = "99999+";
            } else {
                recentTopic = "" + visitorCount;
            }
            holder.totalVisitorView.setText(recentTopic);
            holder.commentIconView.setVisibility(View.VISIBLE);
            holder.commentIconView.setImageDrawable(this.commentDrawable);
            holder.totalCommentView.setVisibility(View.VISIBLE);
            // The comment total is taken from getPostId, with the same 99999 cap.
            visitorCount = data.getPostId();
            if (visitorCount > 99999) {
                recentTopic = "99999+";
            } else {
                recentTopic = "" + visitorCount;
            }
            holder.totalCommentView.setText(recentTopic);
        }
        // A focusable switch inside a list row would take the row's click.
        holder.gcmSwitchView.setFocusable(false);
        holder.gcmSwitchView.setFocusableInTouchMode(false);
        return view;
    }
}
