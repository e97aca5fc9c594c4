/*
 * Feeds an ExpandableListView of room members, where each group has a title from groupTitles and
 * the UserData list at the same index of childUsers. When hasAddButtons is set, groups 0 and 1
 * carry a placeholder user at child 0. updateChildren inserts it, getChildView draws it as an add
 * host or add guest row, and getGroupView leaves it out of the head count. Ordinary rows show a
 * nickname or name, the self-introduction and an icon. In owner mode a row can be swiped open to a
 * block button that sends the members through the activity's SettingRoomLogic.
 */
package app.room.setting.listener.memberlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Locale;
import androidx.core.content.ContextCompat;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Callback;

public class MemberListAdapter extends BaseExpandableListAdapter {

    public final Context context;
    public final MemberListCallback callback;
    /**
     * The size of groupTitles is the group count. childUsers needs a list at every group index, or
     * getChildrenCount and getGroupView throw on get(groupPosition).
     */
    public final List<String> groupTitles;
    public final List<List<UserData>> childUsers;
    /**
     * When true, child 0 of groups 0 and 1 is a placeholder rather than a real member.
     * updateChildren, getChildView and getGroupView all depend on that layout.
     */
    public final boolean hasAddButtons;
    /**
     * Only in owner mode can member rows be swiped open to reveal the block button.
     */
    public final boolean ownerMode;
    public final int primaryColor;
    public final int indicatorColor;
    public final int accentColor;

    public MemberListAdapter(Context context, MemberListCallback callback, List<String> groupdTitles, List<List<UserData>> childUsers, boolean hasAddButtons, boolean ownerMode) {
        this.context = context;
        this.callback = callback;
        this.groupTitles = groupdTitles;
        this.childUsers = childUsers;
        this.hasAddButtons = hasAddButtons;
        this.ownerMode = ownerMode;
        // Theme colors are resolved once here and reused for every row drawn.
        this.primaryColor = AppUtils.resolveThemeColor(context.getTheme(), R.attr.colorPrimary);
        this.indicatorColor = AppUtils.resolveThemeColor(context.getTheme(), R.attr.tabIndicatorColor);
        this.accentColor = AppUtils.resolveThemeColor(context.getTheme(), R.attr.colorAccent);
    }

    /**
     * Marker type with no methods. The block handler in getChildView casts it to
     * MemberListActivityCallback.
     */
    public interface MemberListCallback {}

    /**
     * Replaces the displayed data with the given groups. With add buttons, the argument's own
     * inner lists are changed: a UserData(0) placeholder goes in at index 0 of groups 0 and 1, so
     * the argument then needs at least two groups. Example: hosts [A, B] become [placeholder, A,
     * B].
     */
    public void updateChildren(List<List<UserData>> childUsers) {
        // 表示用リストは今あるものを空にして
        this.childUsers.clear();
        // 追加ボタン分
        if (hasAddButtons) {
            childUsers.get(0).add(0, new UserData(0));
            childUsers.get(1).add(0, new UserData(0));
        }
        // 新しいやつで上書き
        this.childUsers.addAll(childUsers);
        // Makes the list rebind, which redraws the group counts and child rows from the new lists.
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childUsers.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child's position doubles as its id within its group.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (Log.isEnabled()) {
            Log.log("MemberListAdapter", "getChildView groupPos:" + groupPosition + " childPos:" + childPosition + " isLastChild:" + isLastChild);
        }
        // The placeholder row: child 0 of group 0 gets the add host title and child 0 of group 1
        // gets the add guest title.
        if (hasAddButtons && childPosition == 0 && (groupPosition == 0 || groupPosition == 1)) {
            // 追加ボタン用
            AddButtonViewHolder addButtonViewHolder;
            // A recycled view is reused only if its tag is an AddButtonViewHolder. A member row's
            // view has the other layout, so a new add row is inflated instead.
            if (convertView == null || convertView.getTag() instanceof ChildViewHolder) {
                addButtonViewHolder = new AddButtonViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.member_list_add_child, null);
                addButtonViewHolder.addButton = convertView.findViewById(R.id.addButton);
                // The gray filter and the title color are set only at inflation, because they do
                // not change from row to row.
                addButtonViewHolder.addButton.setColorFilter(ContextCompat.getColor(context, R.color.gray), PorterDuff.Mode.SRC_ATOP);
                addButtonViewHolder.titleView = convertView.findViewById(R.id.title);
                addButtonViewHolder.titleView.setTextColor(primaryColor);
                convertView.setTag(addButtonViewHolder);
            } else {
                addButtonViewHolder = (AddButtonViewHolder) convertView.getTag();
            }
            if (groupPosition == 0) {
                addButtonViewHolder.titleView.setText(R.string.room_setting_add_host);
            } else {
                addButtonViewHolder.titleView.setText(R.string.room_setting_add_guest);
            }
            // スワイプがないので上の二行でおわり
        } else {
            // 通常表示用
            ChildViewHolder childViewHolder;
            SwipeLayout view;
            // Mirror of the check above: a recycled add row cannot serve as a member row, so a
            // fresh member_list_child is inflated.
            if (convertView == null || convertView.getTag() instanceof AddButtonViewHolder) {
                childViewHolder = new ChildViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.member_list_child, null);
                view = (SwipeLayout) convertView;
                view.findViewById(R.id.block).setBackgroundColor(accentColor);
                view.setShowMode(SwipeLayout.ShowMode.PullOut);
                // The child tagged "Button" in the layout is the panel pulled out from the right
                // edge when swiping.
                view.addDrag(SwipeLayout.DragEdge.Right, view.findViewWithTag("Button"));
                childViewHolder.nameView = convertView.findViewById(R.id.friendName);
                childViewHolder.commentView = convertView.findViewById(R.id.friendComment);
                childViewHolder.iconView = convertView.findViewById(R.id.friendIcon);
                // 投稿数と最終投稿日時を消す
                TextView postCountView = convertView.findViewById(R.id.postCount);
                TextView lastPostAtView = convertView.findViewById(R.id.lastPostAt);
                // Post count and last post time are part of the shared layout but are hidden for
                // member rows.
                postCountView.setVisibility(View.GONE);
                lastPostAtView.setVisibility(View.GONE);
                convertView.setTag(childViewHolder);
            } else {
                childViewHolder = (ChildViewHolder) convertView.getTag();
                view = (SwipeLayout)convertView;
            }

            // Final because the icon callback and the block click handler below use it after this
            // method returns.
            final UserData user = childUsers.get(groupPosition).get(childPosition);
            // ニックネームがあるならそれを優先
            String nickName = SqliteWrapper.getInstance().getNickName(context, user.getId());
            // A stored nickname takes precedence. An empty one falls back to the user's own name.
            if (nickName.isEmpty()) {
                nickName = user.getName();
            }
            childViewHolder.nameView.setText(nickName);
            childViewHolder.commentView.setText(user.getSelfIntro());

            // The icon is a local file at the path getUtilPath gives for the user id.
            File icon = new File(CommonVariable.getInstance().getUtilPath(user.getId()));
            if (icon.exists()) {
                final ChildViewHolder holder = childViewHolder;
                final String name = nickName;
                RequestCreator request = Picasso.get().load(icon);
                // Skipping Picasso's memory cache makes a changed icon file show on the next bind
                // rather than an older cached bitmap. fit() scales the image to the ImageView.
                request.memoryPolicy(MemoryPolicy.NO_CACHE);
                request.fit();
                request.into(childViewHolder.iconView, new Callback() {

                            @Override
                            public void onSuccess() {
                                Picasso.get().cancelRequest(holder.iconView);
                            }

                            @Override
                            public void onError(Exception e) {
								Bitmap bitmap;
								Picasso.get().cancelRequest(holder.iconView);
                                // When loading fails, the row gets a color icon generated from the
                                // user id and the displayed name. This is the same fallback used
                                // when no file exists.
                                bitmap = CommonVariable.getInstance().createColorIcon(user.getId(), name);
                                holder.iconView.setImageBitmap(bitmap);
                            }

                        });
            } else {
				Bitmap bitmap;
				// Cancelling first stops a load still pending for this recycled view's previous
				// user from later overwriting the generated icon.
				Picasso.get().cancelRequest(childViewHolder.iconView);
                bitmap = CommonVariable.getInstance().createColorIcon(user.getId(), nickName);
                childViewHolder.iconView.setImageBitmap(bitmap);
            }

            // オーナーモードじゃないか、自分自身ならスワイプでブロックできないようにしてみる
            view.setSwipeEnabled(ownerMode && MainUserData.getInstance().userId != user.getId());
            // A new listener is attached on every bind, so the handler acts on this row's current
            // user and not on one from an earlier bind.
            view.findViewById(R.id.block).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no callback, the block button does nothing.
                    if (callback == null) {
                        return;
                    }
                    // The callback has to be a MemberListActivityCallback. Any other
                    // MemberListCallback fails this cast.
                    MemberListActivityCallback memberListActivityCallback = (MemberListActivityCallback) callback;
                    long roomId;
                    SettingRoomLogic settingRoomLogic = memberListActivityCallback.memberListActivity.settingRoomLogic;
                    // The user goes into settingRoomLogic.beasts before the members are sent.
                    settingRoomLogic.beasts.add(user);
                    roomId = settingRoomLogic.getCurrentRoomId();
					// When getCurrentRoomId returns -1, nothing is sent, but the user stays in
					// beasts.
					if( roomId != -1 ) {
						settingRoomLogic.sendRoomMembers(roomId, false);
					}
				}
            });
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the placeholder too, so group 0 or 1 with add buttons and no members reports one
        // child.
        return childUsers.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (Log.isEnabled()) {
            Log.log("MemberListAdapter", "getGroupView groupPos:" + groupPosition + " isExpanded:" + isExpanded);
        }
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            groupViewHolder = new GroupViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.member_list_group, null);
            convertView.setBackgroundColor(indicatorColor);
            groupViewHolder.nameView = convertView.findViewById(R.id.name);
            groupViewHolder.nameView.setTextColor(primaryColor);
            groupViewHolder.countView = convertView.findViewById(R.id.number);
            groupViewHolder.countView.setTextColor(primaryColor);
            groupViewHolder.indicatorView = convertView.findViewById(R.id.indicator);
            groupViewHolder.indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        groupViewHolder.nameView.setText(groupTitles.get(groupPosition).toString());
        // Example: a group holding the placeholder plus three users has size 4 and shows 3
        // followed by the room_info_num_of_people string.
        int size = childUsers.get(groupPosition).size();
        // 追加ボタンの分は人数に含めない
        if (hasAddButtons && (groupPosition == 0 || groupPosition == 1)) {
            size--;
        }
        groupViewHolder.countView.setText(String.format(Locale.getDefault(), "%d%s", size, context.getString(R.string.room_info_num_of_people)));
        // Shows news_close while the group is expanded and news_open while it is collapsed.
        groupViewHolder.indicatorView.setImageResource(isExpanded ? R.drawable.news_close : R.drawable.news_open);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Positions serve as ids for both groups and children.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row, placeholders included, is selectable, so the list delivers child clicks for
        // all of them.
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        if (Log.isEnabled()) {
            Log.log("MemberListAdapter", "onGroupCollapsed:" + groupPosition);
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        if (Log.isEnabled()) {
            Log.log("MemberListAdapter", "onGroupExpanded:" + groupPosition);
        }
    }

    /**
     * Each holder caches the views of one row type. The holder class stored in a view's tag tells
     * getChildView which layout a recycled view has.
     */
    public static class AddButtonViewHolder {
        public ImageView addButton;
        public TextView titleView;
    }

    public static class ChildViewHolder {
        public TextView nameView;
        public TextView commentView;
        public ImageView iconView;
    }

    public static class GroupViewHolder {
        public TextView nameView;
        public TextView countView;
        public ImageView indicatorView;
    }

}
