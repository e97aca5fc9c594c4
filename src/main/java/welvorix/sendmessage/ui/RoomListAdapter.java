/*
 * Builds each row of a checkable room list from RoomData and keeps a checked flag for each
 * position alongside the rows. getView recycles row views through a tagged ViewHolder. It fills
 * the name, summary, counts, tags and badges, loads the room or partner icon with Picasso from a
 * local file or falls back to a generated colour icon, and wires the checkbox to checkedStates,
 * selectedCount and allSelected. SendButtonClickListener reads isChecked to collect selections,
 * and SelectAllClickListener rewrites the array and count directly, so any writer must keep the
 * three fields consistent.
 */
package welvorix.sendmessage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.util.Arrays;
import java.util.List;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Callback;

public class RoomListAdapter extends ArrayAdapter<RoomData> {
    /**
     * Holds the child views found once per inflated row; it is stored as the row's tag so recycled
     * rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView nameText;
        public TextView gistText;
        public TextView commentText;
        public TextView postCountText;
        public MarqueeView keywordView;
        public TextView lastPostText;

        public ImageView roomIconView;
        public ImageView limitedIconView;
        public ImageView qualityIconView;
        public ImageView castIconView;
        public ImageView greetIconView;

        public ImageView visitorIconView;
        public TextView totalVisitorText;
        public ImageView commentIconView;
        public TextView totalCommentText;
        public CheckBox checkBox;
    }

    /**
     * Obtained from the constructor's context and used to inflate every new row.
     */
    public LayoutInflater inflater;

    /**
     * Shared by all rows and tinted once in the constructor, so getView only assigns them; the
     * lock icon is tinted black and the others use the theme's colorPrimary.
     */
    public Drawable lockIcon;
    public Drawable qualityDrawable;
    public Drawable visitorDrawable;
    public Drawable commentDrawable;
    public Drawable greetingDrawable;

    /**
     * One flag per room, indexed by position; sized from the initial list, and again by
     * ChatRoomListFragment.setChatList when the list changes.
     */
    public boolean[] checkedStates;
    /**
     * Number of true entries in checkedStates; the row checkbox listener raises and lowers it, and
     * select-all sets it to the full length or zero.
     */
    public int selectedCount = 0;
    /**
     * Raised when a row's tick makes all rows checked or unchecks one of all; the screen then
     * re-syncs its select-all box and lowers it.
     */
    public boolean allSelected = false;
    /**
     * Last row view returned for each position; because rows are recycled, one view object can
     * appear under several positions.
     */
    public SparseArray<View> viewCache = new SparseArray<>();

    public RoomListAdapter(Context context, int resourceId, List<RoomData> rooms) {
        super(context, resourceId, rooms);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Starts with every room unchecked and a zero count; the array length is the count at
        // which all rooms are selected.
        checkedStates = new boolean[rooms.size()];
        Arrays.fill(checkedStates, false);
        selectedCount = 0;

        final Context ctx = getContext().getApplicationContext();
        // colorPrimary is resolved from the adapter context's theme, while black is read through
        // the application context.
        final int textColor = AppUtils.resolveThemeColor(getContext().getTheme(), R.attr.colorPrimary);
        final int blackColor = ContextCompat.getColor(ctx, R.color.black);

        lockIcon = AppCompatResources.getDrawable(getContext(), R.drawable.room_lock_outline);
        lockIcon.setColorFilter(blackColor, PorterDuff.Mode.SRC_ATOP);
        visitorDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_nobeninnzuu);
        visitorDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        commentDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_comment_outline);
        commentDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        qualityDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_hq);
        qualityDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        greetingDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_greeting);
        greetingDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returns false instead of throwing for a position outside the array, e.g. position 5 when
     * only 5 flags exist.
     */
    public boolean isChecked(int position) {
        if (0 <= position && position < checkedStates.length) {
            return checkedStates[position];
        }

        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SqliteWrapper provider = SqliteWrapper.getInstance();
        RoomData r = getItem(position);
        View view;
        ViewHolder holder;

        // A convertView without a tag was not built here, so a fresh row is inflated instead of
        // reusing it.
        if (convertView != null && convertView.getTag() != null) {
            view = convertView;
            holder = (ViewHolder)convertView.getTag();
        } else {
            view = inflater.inflate(R.layout.room_listview, null);
            holder = new ViewHolder();
            holder.nameText = (TextView)view.findViewById(R.id.name);
            holder.gistText = (TextView)view.findViewById(R.id.roomGist);
            holder.commentText = (TextView)view.findViewById(R.id.roomComment);
            holder.postCountText = (TextView)view.findViewById(R.id.postCount);
            holder.keywordView = (MarqueeView)view.findViewById(R.id.roomKeyword);
            holder.lastPostText = (TextView)view.findViewById(R.id.lastPostAt);
            holder.roomIconView = (ImageView)view.findViewById(R.id.roomIcon);
            holder.limitedIconView = (ImageView)view.findViewById(R.id.limitedIcon);
            holder.qualityIconView = (ImageView)view.findViewById(R.id.qualityIcon);
            holder.castIconView = (ImageView)view.findViewById(R.id.castIcon);
            holder.greetIconView = (ImageView)view.findViewById(R.id.greetIcon);
            holder.visitorIconView = (ImageView)view.findViewById(R.id.visitorIcon);
            holder.totalVisitorText = (TextView)view.findViewById(R.id.totalVisitor);
            holder.commentIconView = (ImageView)view.findViewById(R.id.commentIcon);
            holder.totalCommentText = (TextView)view.findViewById(R.id.totalComment);
            holder.checkBox = (CheckBox)view.findViewById(R.id.checkBox);
            holder.checkBox.setVisibility(View.VISIBLE);

            view.setTag(holder);
        }

        // The listener is replaced before setChecked below: a recycled checkbox still carries the
        // previous row's listener, and changing its state first would write into that other
        // position.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores calls that match the stored flag, which is what happens when setChecked
                // below restores this row's saved state, so the count only moves on a real change.
                // For example, checking the third of 3 rooms takes selectedCount from 2 to 3 and
                // raises allSelected.
                if (checkedStates[position] == isChecked) {
                    return;
                }

                checkedStates[position] = isChecked;
                if (isChecked) {
                    selectedCount++;
                    if (selectedCount == checkedStates.length) {
                        allSelected = true;
                    }
                } else {
                    // Compares before decrementing; with 3 rooms all checked, 3 equals 3, so
                    // allSelected is raised (all no longer holds) and the count becomes 2.
                    if (selectedCount-- == checkedStates.length) {
                        allSelected = true;
                    }
                }
            }
        });

        // Restores this position's saved state; if the recycled box differed, the fresh listener
        // sees an equal flag and returns at once.
        holder.checkBox.setChecked(checkedStates[position]);

        final long roomId = r.getId();
        // openness is true only for PRIVATE rooms; those show the partner's name, icon and last
        // post time, and userId is the opponent's id, otherwise 0.
        final boolean openness = (r.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex());
        final long userId = (openness)
                          ? r.getOpponentUserId()
                          : 0;

        String name = "";
        String gist = r.getGist();
        String comment = "";
        // With a null or empty room name, name and comment stay empty for both kinds of room.
        if (r.getName() != null && !r.getName().isEmpty()) {
            // 非公開の場合は、相手の名前を設定する
            if (openness == false) {
                name = r.getName();
                holder.gistText.setVisibility(View.VISIBLE);
                // For non-private rooms this GONE is overruled a few lines below whenever the chat
                // count is positive.
                holder.postCountText.setVisibility(View.GONE);
            } else {
                name = provider.getFriendName(getContext(), userId, true);
                holder.gistText.setVisibility(View.INVISIBLE);
            }

            comment = AppUtils.getRoomPostSummary(getContext(), roomId, 0L);
        }

        final String displayedName = name;
        holder.nameText.setText(displayedName);
        // Zero width with weight 1 lets the name take the space left in its row rather than its
        // own text width.
        holder.nameText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        holder.gistText.setText(gist);
        holder.commentText.setText(comment);

        long chatCount = provider.countChatLogsBefore(getContext(), roomId, 0);
        // Counts above 99 show "99+", e.g. 150 becomes "99+" and 42 shows "42"; zero or fewer
        // hides the badge.
        if (chatCount > 0) {
            holder.postCountText.setText(
                (chatCount > 99)
                    ? "99+" : AppUtils.concatStringLong("", chatCount)
            );
            holder.postCountText.setVisibility(View.VISIBLE);
        } else {
            holder.postCountText.setVisibility(View.GONE);
        }

        // Tags joined with single spaces feed the scrolling keyword view, and the scrolling is
        // restarted on every bind.
        String buffer = r.getTagString(" ");
        holder.keywordView.setText(buffer);
        holder.keywordView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        holder.keywordView.startMarquee();

        // Only private rooms show the last post time.
        if (openness == false) {
            holder.lastPostText.setVisibility(View.GONE);
        } else {
            buffer = AppUtils.formatPostTime(r.getPostAt());
            holder.lastPostText.setText(buffer);
            holder.lastPostText.setVisibility(View.VISIBLE);
        }

        // The icon file is looked up by room id for non-private rooms and by the partner's user id
        // for private ones.
        File file;
        if (openness == false) {
            file = new File(CommonVariable.getInstance().getRootPath(roomId));
        } else {
            file = new File(CommonVariable.getInstance().getUtilPath(userId));
        }

        if (file.exists()) {
            final long rId = roomId;
            final long uId = userId;
            final boolean oNess = openness;

            final ImageView roomIcon = holder.roomIconView;

            // fit() makes Picasso scale the image to the ImageView's measured size; on a load
            // error the same colour icon as the no-file branch is drawn, keyed by user id for
            // private rooms and by room id otherwise.
            final RequestCreator request = Picasso.get().load(file);
            request.fit();
            request.into(roomIcon, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.get().cancelRequest(roomIcon);
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().cancelRequest(roomIcon);
                            final long targetId = oNess ? uId : rId;
                            Bitmap icon = CommonVariable.getInstance().createColorIcon(targetId, displayedName);
                            roomIcon.setImageBitmap(icon);
                        }
                    });
        } else {
            // Cancelling drops any Picasso load still pending for this recycled ImageView, so an
            // earlier row's image cannot land on top of the generated icon.
            Picasso.get().cancelRequest(holder.roomIconView);

            final long targetId = openness ? userId : roomId;
            Bitmap icon = CommonVariable.getInstance().createColorIcon(targetId, name);
            holder.roomIconView.setImageBitmap(icon);
        }

        // All badge images are cleared before the branch so a recycled row never keeps a badge
        // from its previous room.
        holder.limitedIconView.setImageBitmap(null);

        holder.visitorIconView.setImageDrawable(null);
        holder.commentIconView.setImageDrawable(null);
        holder.qualityIconView.setImageDrawable(null);
        holder.castIconView.setImageDrawable(null);
        holder.greetIconView.setImageDrawable(null);

        if (openness == false) {
            Drawable drawable;

            // Non-private rooms that are not PUBLIC get the lock badge.
            if (r.getOpenness() == RoomData.OPENNESS.PUBLIC.getIndex()) {
                holder.limitedIconView.setVisibility(View.GONE);
            } else {
                holder.limitedIconView.setVisibility(View.VISIBLE);
                holder.limitedIconView.setImageDrawable(lockIcon);
            }

            if (r.isHighQualityMode()) {
                holder.qualityIconView.setVisibility(View.VISIBLE);
                holder.qualityIconView.setImageDrawable(qualityDrawable);
            } else {
                // INVISIBLE keeps the badge's space, so neighbouring views keep their positions
                // from row to row.
                holder.qualityIconView.setVisibility(View.INVISIBLE);
            }

            if (r.isHeroMode()) {
                holder.castIconView.setVisibility(View.VISIBLE);
                // ゲストを拒否しているかどうかでアイコンを変更
                if (r.getDenialGuest()) {
                    drawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_hero_solo);
                } else {
                    drawable = AppCompatResources.getDrawable(getContext(), R.drawable.tab_hero_multi);
                }

                // This drawable is fetched and tinted on each bind, unlike the shared ones
                // prepared in the constructor.
                drawable.setColorFilter(AppUtils.resolveThemeColor(getContext().getTheme(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                holder.castIconView.setImageDrawable(drawable);
            } else {
                holder.castIconView.setVisibility(View.INVISIBLE);
            }

            if (r.isPolite()) {
                holder.greetIconView.setVisibility(View.VISIBLE);
                holder.greetIconView.setImageDrawable(greetingDrawable);
            } else {
                holder.greetIconView.setVisibility(View.INVISIBLE);
            }

            holder.visitorIconView.setVisibility(View.VISIBLE);
            holder.visitorIconView.setImageDrawable(visitorDrawable);
            holder.totalVisitorText.setVisibility(View.VISIBLE);
            int visitorCount = r.getTotalVisitors();
            // Totals above 99999 show "99999+", e.g. 123456 becomes "99999+"; the comment total
            // below is taken from getPostId.
            holder.totalVisitorText.setText(visitorCount > 99999 ? "99999+" : AppUtils.concatStringInt("", visitorCount));

            holder.commentIconView.setVisibility(View.VISIBLE);
            holder.commentIconView.setImageDrawable(commentDrawable);
            holder.totalCommentText.setVisibility(View.VISIBLE);
            int commentCount = r.getPostId();
            holder.totalCommentText.setText(commentCount > 99999 ? "99999+" : AppUtils.concatStringInt("", commentCount));
        } else {
            // Private rooms hide every badge and both totals with GONE, freeing their space.
            holder.limitedIconView.setVisibility(View.GONE);
            holder.qualityIconView.setVisibility(View.GONE);
            holder.castIconView.setVisibility(View.GONE);
            holder.greetIconView.setVisibility(View.GONE);

            holder.visitorIconView.setVisibility(View.GONE);
            holder.totalVisitorText.setVisibility(View.GONE);
            holder.commentIconView.setVisibility(View.GONE);
            holder.totalCommentText.setVisibility(View.GONE);
        }

        // A focusable checkbox inside a ListView row would take the row's click, so focus is
        // turned off on every bind.
        holder.checkBox.setFocusable(false);
        holder.checkBox.setFocusableInTouchMode(false);
        viewCache.put(position, view);
        return view;
    }
}
