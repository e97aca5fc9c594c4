/*
 * Binds each RoomData to a room row whose look depends on whether the room is private. Private
 * rooms show the opponent's friend name, icon and last post time and hide every room attribute
 * icon; other rooms show their own name and gist, a lock unless public, quality, cast and greeting
 * markers, and capped visitor and comment totals. Tinted drawables are prepared once in the
 * constructor and reused across rows, while each bind queries the database wrapper singleton for
 * names, unread counts and post summaries through a RoomViewHolder kept in the view's tag.
 */
package app.ui.maintab.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import app.db.SqliteWrapper;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.MarqueeView;
import com.veldevo.welvorix.core.RoomData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Callback;

public class RoomListAdapter extends ArrayAdapter<RoomData> {

    public LayoutInflater inflater;

    /**
     * Drawables shared by every row; each is tinted once in the constructor, so getView only
     * assigns them.
     */
    public Drawable lockDrawable;
    public Drawable visitorDrawable;
    public Drawable commentDrawable;
    public Drawable hqDrawable;
    public Drawable greetingDrawable;

    public RoomListAdapter(Context context, int textViewResourceId, List<RoomData> objects) {
        super(context, textViewResourceId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Black tints the lock; the theme's colorPrimary, resolved by AppUtils, tints the other
        // four icons here and the cast icon in getView.
        int blackColor = ContextCompat.getColor(getContext().getApplicationContext(), R.color.black);
        int mainColor = AppUtils.resolveThemeColor(getContext().getTheme(), R.attr.colorPrimary);

        this.lockDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.room_lock_outline);
        this.lockDrawable.setColorFilter(blackColor, PorterDuff.Mode.SRC_ATOP);

        this.visitorDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_nobeninnzuu);
        this.visitorDrawable.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);

        this.commentDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_comment_outline);
        this.commentDrawable.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);

        this.hqDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_hq);
        this.hqDrawable.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);

        this.greetingDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_greeting);
        this.greetingDrawable.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SqliteWrapper db = SqliteWrapper.getInstance();

        View view = convertView;
        final RoomData oldRoom = this.getItem(position);

        RoomViewHolder holder;
        // A missing view or one without a holder tag gets a fresh layout; all holder fields are
        // looked up once here and reused on later binds.
        if (view == null || view.getTag() == null) {
            view = inflater.inflate(R.layout.room_listview, null);
            holder = new RoomViewHolder();
            holder.name = view.findViewById(R.id.name);
            holder.gist = view.findViewById(R.id.roomGist);
            holder.roomComment = view.findViewById(R.id.roomComment);
            holder.postCount = view.findViewById(R.id.postCount);
            holder.roomKeyword = view.findViewById(R.id.roomKeyword);
            holder.lastPostAt = view.findViewById(R.id.lastPostAt);

            holder.roomIcon = view.findViewById(R.id.roomIcon);
            holder.limitedIcon = view.findViewById(R.id.limitedIcon);
            holder.qualityIcon = view.findViewById(R.id.qualityIcon);
            holder.castIcon = view.findViewById(R.id.castIcon);
            holder.greetIcon = view.findViewById(R.id.greetIcon);
            holder.visitorIcon = view.findViewById(R.id.visitorIcon);
            holder.totalVisitor = view.findViewById(R.id.totalVisitor);
            holder.commentIcon = view.findViewById(R.id.commentIcon);
            holder.totalComment = view.findViewById(R.id.totalComment);

            view.setTag(holder);
        } else {
            holder = (RoomViewHolder) view.getTag();
        }

        final long roomId = oldRoom.getId();

        // A private room is shown with its opponent user's name and icon
        final boolean privateRoom = oldRoom.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex();
        // Non-private rooms get 0 here, and it stays unused, since every later use of opponentId
        // sits behind the privateRoom check.
        final long opponentId = privateRoom ? oldRoom.getOpponentUserId() : 0;

        final String oldGist = oldRoom.getGist();

        String name = "";
        String postCount = "";
        // Name and post summary are filled only for a room with a non-empty name; otherwise both
        // stay empty strings and the icon fallback below is drawn with an empty name.
        if(oldRoom.getName() != null && !oldRoom.getName().isEmpty()) {

            if (!privateRoom) {

                name = oldRoom.getName();

                holder.postCount.setVisibility(View.GONE);
                holder.gist.setVisibility(View.VISIBLE);

            } else {

                name = db.getFriendName(getContext(), opponentId, true);
                // INVISIBLE rather than GONE keeps the gist's space in the row layout for private
                // rooms.
                holder.gist.setVisibility(View.INVISIBLE);
            }

            // This summary is shown later in roomComment, not in postCount.
            postCount = AppUtils.getRoomPostSummary(getContext(), roomId, 0L);

        }
        holder.name.setText(name);
        // Zero width with weight 1 makes the name fill the space left in its LinearLayout row; the
        // keyword view below gets the same treatment.
        holder.name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        holder.gist.setText(oldGist);

        final Context con = getContext();

        // This count overrides the postCount visibility set in the name branch above. Counts over
        // 99 are capped: 150 shows as 99+, while 99 shows as 99.
        long unfetchedCnt = db.countChatLogsBefore(con, roomId, 0);
        if(unfetchedCnt > 0) {
            String cnt = unfetchedCnt > 99
                    ? "99+"
                    : "" + unfetchedCnt;
            holder.postCount.setText(cnt);
            holder.postCount.setVisibility(View.VISIBLE);
        }else{
            holder.postCount.setVisibility(View.GONE);
        }

        holder.roomComment.setText(postCount);

        // Room tags are joined with single spaces, and the marquee is started again on every bind.
        String keyword = oldRoom.getTagString(" ");

        holder.roomKeyword.setText(keyword);
        holder.roomKeyword.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        holder.roomKeyword.startMarquee();

        // Only private rooms show a last post time, formatted from the room's postAt.
        if (!privateRoom) {
            holder.lastPostAt.setVisibility(View.GONE);
        } else {
            String date = AppUtils.formatPostTime(oldRoom.getPostAt());
            holder.lastPostAt.setText(date);
            holder.lastPostAt.setVisibility(View.VISIBLE);
        }

        // Private rooms use the opponent's icon file through getUtilPath, other rooms use
        // getRootPath with the room id; the same choice of id feeds the color icon fallback.
        File iconFile;
        if (privateRoom) {
            iconFile = new File(CommonVariable.getInstance().getUtilPath(opponentId));
        } else {
            iconFile = new File(CommonVariable.getInstance().getRootPath(roomId));
        }

        final ImageView roomIcon = holder.roomIcon;

        // An existing file is loaded and fitted by Picasso, with the color bitmap as the fallback
        // on error; finalId and finalIconName1 are copies because the callback can capture only
        // effectively final locals.
        if (iconFile.exists()) {
            long id = privateRoom ? opponentId : roomId;
            final long finalId = id;
            RequestCreator request = Picasso.get().load(iconFile);
            request.fit();
            final String finalIconName1 = name;
            request.into(roomIcon, new Callback() {
                @Override
                public void onSuccess() {
                    Picasso.get().cancelRequest(roomIcon);
                }

                @Override
                public void onError(Exception e) {
                    Picasso.get().cancelRequest(roomIcon);
                    final Bitmap bitmap = CommonVariable.getInstance().createColorIcon(finalId, finalIconName1);
                    roomIcon.setImageBitmap(bitmap);
                }
            });

        } else {
            String finalIconName = name;
            // Cancelling any pending Picasso load into this recycled ImageView keeps an earlier
            // row's icon from replacing the color bitmap set here.
            Picasso.get().cancelRequest(roomIcon);
            final Bitmap bitmap = CommonVariable.getInstance().createColorIcon(privateRoom ? opponentId : roomId, finalIconName);
            holder.roomIcon.setImageBitmap(bitmap);
        }

        // Clearing every attribute icon first means a recycled row never keeps the previous room's
        // images; the branches below then set only what this room needs.
        holder.limitedIcon.setImageBitmap(null);
        holder.visitorIcon.setImageDrawable(null);
        holder.commentIcon.setImageDrawable(null);
        holder.qualityIcon.setImageDrawable(null);
        holder.castIcon.setImageDrawable(null);
        holder.greetIcon.setImageDrawable(null);

        if(!privateRoom) {
            // For a non-private room, any openness other than PUBLIC shows the lock.
            if (oldRoom.getOpenness() == RoomData.OPENNESS.PUBLIC.getIndex()) {
                holder.limitedIcon.setVisibility(View.GONE);
            }else{
                holder.limitedIcon.setVisibility(View.VISIBLE);
                holder.limitedIcon.setImageDrawable(lockDrawable);
            }

            // Quality, cast and greeting markers use INVISIBLE when off, so they keep their slots
            // in the layout.
            if (oldRoom.isHighQualityMode()) {
                holder.qualityIcon.setVisibility(View.VISIBLE);
                holder.qualityIcon.setImageDrawable(hqDrawable);
            }else{
                holder.qualityIcon.setVisibility(View.INVISIBLE);
            }

            if (oldRoom.isHeroMode()) {
                holder.castIcon.setVisibility(View.VISIBLE);
                // The cast icon is loaded and tinted on each bind, choosing the solo drawable when
                // guests are denied and the multi drawable otherwise.
                Drawable icon;
                if(oldRoom.getDenialGuest()) {
                    icon = AppCompatResources.getDrawable(getContext(), R.drawable.tab_hero_solo);
                }else{
                    icon = AppCompatResources.getDrawable(getContext(), R.drawable.tab_hero_multi);
                }
                int mainColor = AppUtils.resolveThemeColor(getContext().getTheme(), R.attr.colorPrimary);
                icon.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
                holder.castIcon.setImageDrawable(icon);
            }else{
                holder.castIcon.setVisibility(View.INVISIBLE);
            }

            if (oldRoom.isPolite()) {
                holder.greetIcon.setVisibility(View.VISIBLE);
                holder.greetIcon.setImageDrawable(greetingDrawable);
            }else{
                holder.greetIcon.setVisibility(View.INVISIBLE);
            }

            holder.visitorIcon.setVisibility(View.VISIBLE);
            holder.visitorIcon.setImageDrawable(visitorDrawable);

            holder.totalVisitor.setVisibility(View.VISIBLE);
            // Totals above 99999 are capped: 123456 shows as 99999+, while 99999 shows in full.
            final int totalVisitors = oldRoom.getTotalVisitors();
            final String totalVisitorStr = totalVisitors > 99999
                    ? "99999+"
                    : "" + totalVisitors;
            holder.totalVisitor.setText(totalVisitorStr);

            holder.commentIcon.setVisibility(View.VISIBLE);
            holder.commentIcon.setImageDrawable(commentDrawable);

            holder.totalComment.setVisibility(View.VISIBLE);
            // The comment total shown is the room's postId value, capped the same way.
            final int totalComments = oldRoom.getPostId();
            final String totalCommentStr = totalComments > 99999
                    ? "99999+"
                    : "" + totalComments;
            holder.totalComment.setText(totalCommentStr);
        }else{
            // Private rooms hide every attribute icon and both totals with GONE, freeing their
            // space in the row.
            holder.limitedIcon.setVisibility(View.GONE);
            holder.qualityIcon.setVisibility(View.GONE);
            holder.castIcon.setVisibility(View.GONE);
            holder.greetIcon.setVisibility(View.GONE);

            holder.visitorIcon.setVisibility(View.GONE);
            holder.totalVisitor.setVisibility(View.GONE);
            holder.commentIcon.setVisibility(View.GONE);
            holder.totalComment.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Every row is disabled, so taps are not reported as item clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Holds the row's views so getView looks them up only when it inflates a new row.
     */
    public static class RoomViewHolder {
        public TextView name;
        public TextView gist;
        public TextView roomComment;
        public TextView postCount;
        public MarqueeView roomKeyword;
        public TextView lastPostAt;

        public ImageView roomIcon;
        public ImageView limitedIcon;
        public ImageView qualityIcon;
        public ImageView castIcon;
        public ImageView greetIcon;
        public ImageView visitorIcon;
        public TextView totalVisitor;
        public ImageView commentIcon;
        public TextView totalComment;
    }
}
