/*
 * Backs an expandable list whose groups are room sections and whose children are rooms. It holds
 * two parallel pairs of lists, groupTitleIds with groups and filteredGroupTitleIds with
 * filteredGroups. The public filtering flag chooses which pair every group and child accessor
 * reads, and RoomFilter fills the filtered pair and sets the flag. getChildView binds one room row
 * from its RoomData plus lookups through SqliteWrapper, and getGroupView binds a section header.
 * Expand and collapse events reach the listener as the section's title resource id rather than its
 * position.
 */
package app.room.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.model.RoomItem;
import app.db.SqliteWrapper;
import app.storage.Log;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.MarqueeView;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Callback;

/**
 * 部屋一覧のアダプタ
 */
public class RoomListAdapter extends BaseExpandableListAdapter implements Filterable {
    /**
     * Callbacks to the owner: a section was toggled, reported by its title resource id, or a
     * filter pass finished after the list was refreshed.
     */
    public interface GroupActionListener {
        void onGroupToggled(int resId, boolean expanded);
        void onFilterFinished();
    }

    /**
     * When true, every accessor reads filteredGroupTitleIds and filteredGroups instead of the full
     * lists; in this code only RoomFilter.publishResults changes it.
     */
    public boolean filtering = false;

    public final Context context;
    public final boolean showCheckBoxes;
    public final GroupActionListener listener;

    /**
     * Index i of groupTitleIds names the section whose rooms are groups.get(i), and the filtered
     * pair follows the same rule, so the two lists of each pair must always change together.
     */
    public List<Integer> groupTitleIds, filteredGroupTitleIds;
    public List<List<RoomItem>> groups, filteredGroups;

    /**
     * 部屋アイコンを利用できる
     */
    public Drawable greetIcon, visitorIcon, commentIcon,
            qualityIcon, lockIcon;

    /**
     * Theme colours resolved once: primaryColor tints header text and arrow, indicatorColor fills
     * the header background.
     */
    public final int primaryColor, indicatorColor;

    /**
     * Rooms whose check boxes show as checked, with membership decided by RoomData's equals and
     * hashCode; rows here only read it.
     */
    public final HashSet<RoomData> selectedRooms = new HashSet<>();

    public RoomListAdapter(Context context,
                           GroupActionListener listener,
                           List<Integer> groupTitleIds,
                           List<List<RoomItem>> groups,
                           boolean showCheckBoxes) {
        super();
        this.context = context;
        this.listener = listener;
        this.groupTitleIds = groupTitleIds;
        // The filtered lists start empty and are not read until filtering becomes true.
        this.filteredGroupTitleIds = new ArrayList<>();
        this.groups = groups;
        this.filteredGroups = new ArrayList<>();

        this.showCheckBoxes = showCheckBoxes;

        // Tints are applied once here to the icon drawables kept in fields, so every row reuses
        // the same tinted objects; the lock is black and the tab icons take the theme's primary
        // colour.
        final int blackColor = ContextCompat.getColor(context.getApplicationContext(), R.color.black);
        final int tabColor = AppUtils.resolveThemeColor(context.getTheme(), R.attr.colorPrimary);

        // 各アイコンは色を変える
        this.lockIcon = AppCompatResources.getDrawable(context, R.drawable.room_lock_outline);
        this.lockIcon.setColorFilter(blackColor, PorterDuff.Mode.SRC_ATOP);

        this.visitorIcon = AppCompatResources.getDrawable(context, R.drawable.tab_nobeninnzuu);
        this.visitorIcon.setColorFilter(tabColor, PorterDuff.Mode.SRC_ATOP);
        this.commentIcon = AppCompatResources.getDrawable(context, R.drawable.tab_comment_outline);
        this.commentIcon.setColorFilter(tabColor, PorterDuff.Mode.SRC_ATOP);
        this.qualityIcon = AppCompatResources.getDrawable(context, R.drawable.tab_hq);
        this.qualityIcon.setColorFilter(tabColor, PorterDuff.Mode.SRC_ATOP);
        this.greetIcon = AppCompatResources.getDrawable(context, R.drawable.tab_greeting);
        this.greetIcon.setColorFilter(tabColor, PorterDuff.Mode.SRC_ATOP);

        this.primaryColor = AppUtils.resolveThemeColor(context.getTheme(), R.attr.colorPrimary);
        this.indicatorColor = AppUtils.resolveThemeColor(context.getTheme(), R.attr.tabIndicatorColor);
    }

    @Override
    public Filter getFilter() {
        // A new RoomFilter per call; the filter keeps nothing between passes because all results
        // are written back to this adapter.
        return new RoomFilter(this);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return filtering ? filteredGroups.get(groupPosition).get(childPosition)
                : groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child's index within its group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // The log string is only built when logging is enabled.
        if (Log.isEnabled()) {
            Log.log("ExRoomListAdapter", "getChildView groupPos:" + groupPosition + " childPos:" + childPosition + " isLastChild:" + isLastChild);
        }

        // ビューの初期化
        ChildViewHolder viewHolder;
        View targetView = convertView;
        // A recycled view is reused only if it carries a holder tag; otherwise a fresh row is
        // inflated and its views are looked up once.
        if (targetView != null && targetView.getTag() != null) {
            viewHolder = (ChildViewHolder) targetView.getTag();
        } else {
            viewHolder = new ChildViewHolder();
            targetView = LayoutInflater.from(context).inflate(R.layout.room_listview, null);
            viewHolder.nameView = (TextView) targetView.findViewById(R.id.name);
            viewHolder.gistView = (TextView) targetView.findViewById(R.id.roomGist);
            viewHolder.commentView = (TextView) targetView.findViewById(R.id.roomComment);
            viewHolder.postCountView = (TextView) targetView.findViewById(R.id.postCount);
            viewHolder.keywordView = (MarqueeView) targetView.findViewById(R.id.roomKeyword);
            viewHolder.lastPostAtView = (TextView) targetView.findViewById(R.id.lastPostAt);
            viewHolder.roomIconView = (ImageView) targetView.findViewById(R.id.roomIcon);
            viewHolder.limitedIconView = (ImageView) targetView.findViewById(R.id.limitedIcon);
            viewHolder.qualityIconView = (ImageView) targetView.findViewById(R.id.qualityIcon);
            viewHolder.castIconView = (ImageView) targetView.findViewById(R.id.castIcon);
            viewHolder.greetIconView = (ImageView) targetView.findViewById(R.id.greetIcon);
            viewHolder.visitorIconView = (ImageView) targetView.findViewById(R.id.visitorIcon);
            viewHolder.totalVisitorView = (TextView) targetView.findViewById(R.id.totalVisitor);
            viewHolder.commentIconView = (ImageView) targetView.findViewById(R.id.commentIcon);
            viewHolder.totalCommentView = (TextView) targetView.findViewById(R.id.totalComment);
            viewHolder.checkBox = (CheckBox) targetView.findViewById(R.id.checkBox);

            // Check box visibility is set only at inflation, which holds because showCheckBoxes is
            // final.
            if (showCheckBoxes) viewHolder.checkBox.setVisibility(View.VISIBLE);

            targetView.setTag(viewHolder);
        }

        // Reads the same pair of lists that getChildrenCount counted, so the positions stay in
        // range.
        final RoomData roomData = filtering ? filteredGroups.get(groupPosition).get(childPosition).roomData
                : groups.get(groupPosition).get(childPosition).roomData;

        // データ族取得
        final SqliteWrapper sql = SqliteWrapper.getInstance();
        final long roomId = roomData.getId();
        // userId is the opponent only for private rooms and 0 otherwise; it keys both the friend
        // name and the icon file.
        final boolean privateChat = roomData.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex();
        final long userId = privateChat ? roomData.getOpponentUserId() : 0L;
        final String roomGist = roomData.getGist();
        final String roomName, subtitle;
        // A room with no name gets an empty title and subtitle, and the name-dependent visibility
        // changes below are not made.
        if (roomData.getName() == null || roomData.getName().isEmpty()) {
            roomName = "";
            subtitle = "";
        } else {
            if (!privateChat) {
                // グループチャット
                roomName = roomData.getName();
                viewHolder.postCountView.setVisibility(View.GONE);
                viewHolder.gistView.setVisibility(View.VISIBLE);
            } else {
                // ユーザーIDから対応するユーザー名を取得しそれを使う
                roomName = sql.getFriendName(context, userId, true);
                // Private rows hide the gist with INVISIBLE, which keeps its space, while group
                // rows show it.
                viewHolder.gistView.setVisibility(View.INVISIBLE);
            }
            subtitle = AppUtils.getRoomPostSummary(context, roomId, 0L);
        }

        // テキスト設定
        viewHolder.nameView.setText(roomName);
        // Zero width with weight 1 lets the name take whatever width the row leaves over.
        viewHolder.nameView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        viewHolder.gistView.setText(roomGist);
        viewHolder.commentView.setText(subtitle);
        final int roomPosition = sql.getRoomPosition(context, roomId);
        // The stored room position, not the section, decides the invited badge: an invited room
        // shows "!" in place of an unread count.
        if (roomPosition == SettingRoomLogic.CLIENT_TYPE.INVITED.getIndex()) {
            viewHolder.postCountView.setText("!");
            viewHolder.postCountView.setVisibility(View.VISIBLE);
        } else {
            long unreadLogCount = sql.countChatLogsBefore(context, roomId, 0L);
            // 未読ログ表示
            if (unreadLogCount > 0L) {
                // Counts above 99 are capped: 150 shows "99+", 42 shows "42", and zero hides the
                // badge.
                viewHolder.postCountView.setText(unreadLogCount > 99 ? "99+" : "" + unreadLogCount);
                viewHolder.postCountView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.postCountView.setVisibility(View.GONE);
            }
        }

        // Tags are joined with spaces and scrolled as a marquee.
        String keyword = roomData.getTagString(" ");
        // キーワード(マーキー)
        viewHolder.keywordView.setText(keyword);
        viewHolder.keywordView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        viewHolder.keywordView.startMarquee();

        // 最終投稿時間
        if (!privateChat) {
            viewHolder.lastPostAtView.setVisibility(View.GONE);
        } else {
            // Only private rooms show the last post time; group rows hide it.
            final String postAt = AppUtils.formatPostTime(roomData.getPostAt());
            viewHolder.lastPostAtView.setText(postAt);
            viewHolder.lastPostAtView.setVisibility(View.VISIBLE);
        }

        // 写真設定
        final File f = privateChat ? new File(CommonVariable.getInstance().getUtilPath(userId))
                : new File(CommonVariable.getInstance().getRootPath(roomId));
        // The icon file is per user for private rooms and per room otherwise. If it exists,
        // Picasso loads it scaled to fit the view; otherwise a colour icon is generated from the
        // same id and the room name.
        if (f.exists()) {
            final ImageView iconView = viewHolder.roomIconView;
            final long nameSource = privateChat ? userId : roomId;
            final String name = roomName;
            RequestCreator request = Picasso.get().load(f);
            request.fit();
            request.into(iconView, new Callback() {
                @Override
                public void onSuccess() {
                    Picasso.get().cancelRequest(iconView);
                }

                @Override
                public void onError(Exception e) {
                    // A failed load falls back to the same generated icon that a missing file
                    // gets.
                    Picasso.get().cancelRequest(iconView);
                    Bitmap singelc = CommonVariable.getInstance().createColorIcon(nameSource, name);
                    iconView.setImageBitmap(singelc);
                }
            });
        } else {
            // Cancelling first stops a load started for this recycled view's previous room from
            // replacing the generated icon later.
            Picasso.get().cancelRequest(viewHolder.roomIconView);
            Bitmap bmp = CommonVariable.getInstance().createColorIcon(privateChat ? userId : roomId, roomName);
            viewHolder.roomIconView.setImageBitmap(bmp);
        }

        // アイコン系はすべて消す
        viewHolder.limitedIconView.setImageBitmap(null);
        viewHolder.visitorIconView.setImageDrawable(null);
        viewHolder.commentIconView.setImageDrawable(null);
        viewHolder.qualityIconView.setImageDrawable(null);
        viewHolder.castIconView.setImageDrawable(null);
        viewHolder.greetIconView.setImageDrawable(null);

        // プライベートチャットか否か
        // プライベートチャットは制限・画質系は設定しない
        if (!privateChat) {
            // 入話制限
            // 公開(制限なし)
            if (roomData.getOpenness() == RoomData.OPENNESS.PUBLIC.getIndex()) {
                // Any openness other than public shows the lock icon.
                viewHolder.limitedIconView.setVisibility(View.GONE);
            } else {
                viewHolder.limitedIconView.setVisibility(View.VISIBLE);
                viewHolder.limitedIconView.setImageDrawable(lockIcon);
            }

            // 画質(画質無し)
            if (roomData.isHighQualityMode()) {
                viewHolder.qualityIconView.setVisibility(View.VISIBLE);
                viewHolder.qualityIconView.setImageDrawable(qualityIcon);
            } else {
                viewHolder.qualityIconView.setVisibility(View.INVISIBLE);
            }

            // 枠(枠なし)
            if (roomData.isHeroMode()) {
                viewHolder.castIconView.setVisibility(View.VISIBLE);

                // 話者数制限情報を利用して使う部屋アイコンを変える
                final Drawable rawIcon;
                // The cast icon is fetched and tinted per row: solo when guests are denied, multi
                // otherwise.
                if (roomData.getDenialGuest()) {
                    rawIcon = AppCompatResources.getDrawable(context, R.drawable.tab_hero_solo);
                } else {
                    rawIcon = AppCompatResources.getDrawable(context, R.drawable.tab_hero_multi);
                }
                rawIcon.setColorFilter(AppUtils.resolveThemeColor(context.getTheme(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                viewHolder.castIconView.setImageDrawable(rawIcon);
            } else
                viewHolder.castIconView.setVisibility(View.INVISIBLE);

            // 挨拶制(ON)
            if (roomData.isPolite()) {
                viewHolder.greetIconView.setVisibility(View.VISIBLE);
                viewHolder.greetIconView.setImageDrawable(greetIcon);
            } else {
                viewHolder.greetIconView.setVisibility(View.INVISIBLE);
            }

            // 総来場者数(投稿者人数)
            viewHolder.visitorIconView.setVisibility(View.VISIBLE);
            viewHolder.visitorIconView.setImageDrawable(visitorIcon);
            viewHolder.totalVisitorView.setVisibility(View.VISIBLE);
            int visitors = roomData.getTotalVisitors();
            // Totals cap at 99999: 100000 shows "99999+", and 1234 shows "1234"; the post total
            // below uses the same rule.
            viewHolder.totalVisitorView.setText(visitors > 99999 ? "99999+"
                    : "" + visitors);

            // 総投稿数
            viewHolder.commentIconView.setVisibility(View.VISIBLE);
            viewHolder.commentIconView.setImageDrawable(commentIcon);
            viewHolder.totalCommentView.setVisibility(View.VISIBLE);

            // The post total is read from getPostId.
            int posts = roomData.getPostId();
            viewHolder.totalCommentView.setText(posts > 99999 ? "99999+"
                    : "" + posts);
        } else {
            // Private rows hide every badge and counter with GONE, so their space collapses.
            viewHolder.limitedIconView.setVisibility(View.GONE);
            viewHolder.qualityIconView.setVisibility(View.GONE);
            viewHolder.castIconView.setVisibility(View.GONE);
            viewHolder.greetIconView.setVisibility(View.GONE);
            viewHolder.visitorIconView.setVisibility(View.GONE);
            viewHolder.totalVisitorView.setVisibility(View.GONE);
            viewHolder.commentIconView.setVisibility(View.GONE);
            viewHolder.totalCommentView.setVisibility(View.GONE);
        }

        // Checked state is set on every bind because rows are recycled between rooms.
        if (showCheckBoxes) viewHolder.checkBox.setChecked(selectedRooms.contains(roomData));
        return targetView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Child counts come from the pair the flag selects, matching getChild and getChildView.
        return !filtering ? groups.get(groupPosition).size()
                : filteredGroups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Titles are stored as string resource ids and resolved on every call.
        return context.getString(
                !filtering ? groupTitleIds.get(groupPosition) : filteredGroupTitleIds.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        // The group count follows the title list, so each title needs a rooms list at the same
        // index.
        return !filtering ? groupTitleIds.size() : filteredGroupTitleIds.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (Log.isEnabled()) {
            Log.log("ExRoomListAdapter", "getGroupView groupPos:" + groupPosition + " isExpanded:" + isExpanded);
        }

        GroupViewHolder viewHolder;
        View targetView = convertView;
        // A header is inflated and coloured only when not recycled; recycled headers keep their
        // colours and tagged holder.
        if (targetView == null) {
            viewHolder = new GroupViewHolder();
            targetView = LayoutInflater.from(context).inflate(R.layout.simple_list_group, null);
            targetView.setBackgroundColor(indicatorColor);
            viewHolder.nameView = (TextView) targetView.findViewById(R.id.name);
            viewHolder.nameView.setTextColor(primaryColor);
            viewHolder.indicatorView = (ImageView) targetView.findViewById(R.id.indicator);
            viewHolder.indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            targetView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) targetView.getTag();
        }

        viewHolder.nameView.setText(getGroup(groupPosition).toString());
        // Expanded sections show the news_close image, collapsed ones news_open.
        viewHolder.indicatorView.setImageResource(isExpanded
                ? R.drawable.news_close : R.drawable.news_open);
        return targetView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        // The title id is passed instead of the position because positions differ between the full
        // and filtered lists, where empty sections are left out; the id names the same section in
        // both.
        listener.onGroupToggled(filtering ? filteredGroupTitleIds.get(groupPosition) : groupTitleIds.get(groupPosition), false);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        listener.onGroupToggled(filtering ? filteredGroupTitleIds.get(groupPosition) : groupTitleIds.get(groupPosition), true);
    }

    /**
     * Caches a header's title and arrow views; stored as the header's tag.
     */
    public static class GroupViewHolder {
        public TextView nameView;
        public ImageView indicatorView;
    }

    /**
     * Caches every view of a room row so rebinding skips repeated lookups; stored as the row's
     * tag, which getChildView checks before reuse.
     */
    public static class ChildViewHolder {

        //部屋フォーム
        public TextView nameView;
        public TextView gistView;
        public TextView commentView;
        public TextView postCountView;
        public MarqueeView keywordView;
        public TextView lastPostAtView;
        public ImageView roomIconView;
        public ImageView limitedIconView;
        public ImageView qualityIconView;
        public ImageView castIconView;
        public ImageView greetIconView;
        public ImageView visitorIconView;
        public TextView totalVisitorView;
        public ImageView commentIconView;
        public TextView totalCommentView;
        public CheckBox checkBox;
    }
}
