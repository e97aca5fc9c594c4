/*
 * Backs a two-level friend list in which each group is a section titled by a string resource and
 * each child is an AndroidUserData row. There are two sets of parallel lists: the full ones given
 * to the constructor and the filtered ones written by FriendFilter. showingFiltered decides which
 * set every count, lookup and expansion callback reads. Filtering builds new lists on a worker
 * thread, and publishResults swaps them in and then tells the listener.
 */
package app.friend.list.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.data.AndroidUserData;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.presetIcon.SelectIconActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * フレンド一覧のアダプタ(セクションごとのグループ)
 */
public class FriendListAdapter extends BaseExpandableListAdapter implements Filterable {
    /**
     * Callbacks to the owner. onListChanged fires after filter results are applied, and
     * onGroupExpansionChanged receives the section's string resource id rather than its position.
     */
    public interface FriendListListener {
        void onListChanged();
        void onGroupExpansionChanged(int groupId, boolean expand);
    }

    public final Context context;
    public final MainTabLogic logic;
    public final FriendListListener listener;
    public final boolean selectable;

    /**
     * These lists run in parallel: groupIds.get(i) is the title resource of section i and
     * childItems.get(i) holds its rows. Both must therefore keep the same size and order.
     */
    public List<Integer> groupIds;
    public List<List<AndroidUserData>> childItems;
    /**
     * Filtered counterparts of groupIds and childItems, replaced as a whole by publishResults and
     * holding only sections with at least one match.
     */
    public final List<Integer> filteredGroupIds = new ArrayList<>();
    public final List<List<AndroidUserData>> filteredItems = new ArrayList<>();
    /**
     * True only while a non-empty query is applied; when false, the adapter reads the full lists
     * again.
     */
    public boolean showingFiltered = false;

    /**
     * 共有先として選ばれたユーザー(selectable のときだけ使う)
     */
    public final HashSet<UserData> selectedUsers = new HashSet<>();

    /**
     * Theme colors are resolved once here: primaryColor tints header text and the expand
     * indicator, and indicatorColor fills header backgrounds and selected rows.
     */
    public final int primaryColor, indicatorColor;

    public FriendListAdapter(Context context, MainTabLogic logic, FriendListListener listener,
                             List<Integer> groupIds, List<List<AndroidUserData>> childItems, boolean selectable) {
        super();
        this.context = context;
        this.logic = logic;
        this.listener = listener;
        this.groupIds = groupIds;
        this.childItems = childItems;
        this.selectable = selectable;
        this.primaryColor = AppUtils.resolveThemeColor(context.getTheme(), R.attr.colorPrimary);
        this.indicatorColor = AppUtils.resolveThemeColor(context.getTheme(), R.attr.tabIndicatorColor);
    }

    /**
     * フレンドのアイコンが未作成なら色アイコンを作って保存しておく(一覧を開いたときにすぐ出せるように)
     */
    public static void preloadIcons(Context context) {
        final SqliteWrapper db = SqliteWrapper.getInstance();
        final CommonVariable common = CommonVariable.getInstance();
        // Every stored user id is checked, and a color icon built from the friend name is
        // generated only for ids that have no loaded bitmap.
        for (long userId : db.getUserIds(context)) {
            if (common.loadUtilBitmap(userId) == null) {
                common.createColorIcon(userId, db.getFriendName(context, userId, false));
            }
        }
    }

    @Override
    public Filter getFilter() {
        return new FriendFilter();
    }

    @Override
    public int getGroupCount() {
        return showingFiltered ? filteredGroupIds.size() : groupIds.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return showingFiltered ? filteredItems.get(groupPosition).size() : childItems.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group entries are string resource ids, so the group object is the localized section
        // title.
        return context.getString(showingFiltered ? filteredGroupIds.get(groupPosition) : groupIds.get(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return showingFiltered ? filteredItems.get(groupPosition).get(childPosition)
                : childItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        View view = convertView;
        // A new header view gets its colors here once; a recycled one keeps them and only has its
        // text and indicator icon rebound.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.simple_list_group, null);
            view.setBackgroundColor(indicatorColor);
            holder = new GroupViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.nameView.setTextColor(primaryColor);
            holder.indicatorView = (ImageView) view.findViewById(R.id.indicator);
            holder.indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }
        holder.nameView.setText(getGroup(groupPosition).toString());
        holder.indicatorView.setImageResource(isExpanded ? R.drawable.news_close : R.drawable.news_open);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        View view = convertView;
        // A view that has no holder tag is treated like no view at all, and a fresh row is
        // inflated.
        if (view != null && view.getTag() != null) {
            holder = (ChildViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.friend_listview, null);
            holder = new ChildViewHolder();
            holder.name = (TextView) view.findViewById(R.id.friendName);
            holder.comment = (TextView) view.findViewById(R.id.friendComment);
            holder.icon = (ImageView) view.findViewById(R.id.friendIcon);
            holder.lastPostAt = (TextView) view.findViewById(R.id.lastPostAt);
            holder.postCount = (TextView) view.findViewById(R.id.postCount);
            view.setTag(holder);
        }

        final AndroidUserData item = (AndroidUserData) getChild(groupPosition, childPosition);
        final UserData user = item.getUserData();
        final CommonVariable common = CommonVariable.getInstance();

        // A recycled row may still show counters from an earlier bind, so both start hidden and
        // only the request case below shows one.
        holder.lastPostAt.setVisibility(View.GONE);
        holder.postCount.setVisibility(View.GONE);
        if (item.checkSection(UserData.Section.PROFILE)) {
            // 自分のプロフィール
            final MainUserData me = MainUserData.getInstance();
            holder.name.setText(me.name);
            holder.comment.setText(me.nickname);
            Bitmap bitmap = common.loadUtilBitmap(me.userId);
            holder.icon.setImageBitmap(bitmap != null ? bitmap : common.createColorIcon(me.userId, me.name));
        } else if (item.checkSection(UserData.Section.CONTACT)) {
            // 連絡先だけのユーザーはプリセットアイコン(relation に負の番号が入っている)
            holder.name.setText(user.getName());
            holder.comment.setText("");
            // With a negative relation, the index is -relation - 1 wrapped by the icon count. For
            // example, relation -1 gives index 0, and relation -12 with 10 icons gives 11 % 10 =
            // 1.
            holder.icon.setImageResource(SelectIconActivity.presetIcons[(-user.getRelation() - 1) % SelectIconActivity.presetIcons.length]);
        } else {
            // A nickname stored in the database takes precedence over the user's own name, and an
            // empty nickname falls back to getName. The chosen name also seeds the generated icon.
            String name = SqliteWrapper.getInstance().getNickName(context, user.getId(), false);
            if (name.isEmpty()) {
                name = user.getName();
            }
            holder.name.setText(name);
            holder.comment.setText(user.getSelfIntro());
            Bitmap bitmap = common.loadUtilBitmap(user.getId());
            holder.icon.setImageBitmap(bitmap != null ? bitmap : common.createColorIcon(user.getId(), name));
            // A request user is flagged by reusing the post count field to show "!".
            if (item.isRequestUser()) {
                holder.postCount.setText("!");
                holder.postCount.setVisibility(View.VISIBLE);
            }
        }

        // 選択中の行は色を付ける
        if (selectable && user != null && selectedUsers.contains(user)) {
            view.setBackgroundColor(indicatorColor);
        } else {
            view.setBackgroundColor(0);
        }
        return view;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // The listener receives the section's resource id, so a section is reported the same way
        // whether or not a filter is showing.
        listener.onGroupExpansionChanged(showingFiltered ? filteredGroupIds.get(groupPosition) : groupIds.get(groupPosition), true);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        listener.onGroupExpansionChanged(showingFiltered ? filteredGroupIds.get(groupPosition) : groupIds.get(groupPosition), false);
    }

    /**
     * 名前(ニックネーム含む)と自己紹介で絞り込む
     */
    public class FriendFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // A null constraint counts as an empty query, and both sides are lowercased so that
            // matching ignores case.
            final String query = constraint == null ? "" : constraint.toString().toLowerCase();
            final FilterResults results = new FilterResults();
            final List<Integer> ids = new ArrayList<>();
            final List<List<AndroidUserData>> items = new ArrayList<>();
            // An empty query leaves both lists empty and marks the result as unfiltered, so the
            // adapter shows the full lists again.
            if (!query.isEmpty()) {
                final SqliteWrapper db = SqliteWrapper.getInstance();
                for (int i = 0; i < groupIds.size(); i++) {
                    final List<AndroidUserData> matched = new ArrayList<>();
                    for (AndroidUserData item : childItems.get(i)) {
                        final UserData user = item.getUserData();
                        if (user == null) {
                            continue;
                        }
                        // Each row costs one database nickname lookup per filter run, and a match
                        // on the name, the nickname or the self-introduction keeps the row.
                        final String nickName = db.getNickName(context, user.getId(), false);
                        if (user.getName().toLowerCase().contains(query)
                                || nickName.toLowerCase().contains(query)
                                || user.getSelfIntro().toLowerCase().contains(query)) {
                            matched.add(item);
                        }
                    }
                    // Sections with no matching rows are dropped, and kept sections stay in their
                    // original order. For example, query "ta" over sections A [Taro, Ken] and B
                    // [Ken] gives ids [A] and items [[Taro]], as long as Ken's nickname and
                    // self-introduction lack "ta".
                    if (!matched.isEmpty()) {
                        ids.add(groupIds.get(i));
                        items.add(matched);
                    }
                }
            }
            // The three values travel together as one Object[]: the section ids, their rows, and
            // whether a filter is active. count is the number of matching sections, not rows.
            results.values = new Object[]{ids, items, !query.isEmpty()};
            results.count = ids.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void publishResults(CharSequence constraint, FilterResults results) {
            final Object[] values = (Object[]) results.values;
            filteredGroupIds.clear();
            filteredGroupIds.addAll((List<Integer>) values[0]);
            filteredItems.clear();
            filteredItems.addAll((List<List<AndroidUserData>>) values[1]);
            showingFiltered = (Boolean) values[2];
            // The list redraws before the owner is told, so onListChanged sees the new counts.
            notifyDataSetChanged();
            listener.onListChanged();
        }
    }

    public static class GroupViewHolder {
        public TextView nameView;
        public ImageView indicatorView;
    }

    public static class ChildViewHolder {
        public TextView name;
        public TextView comment;
        public ImageView icon;
        public TextView lastPostAt;
        public TextView postCount;
    }
}
