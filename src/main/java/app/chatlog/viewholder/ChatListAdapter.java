/*
 * Keeps the chat rows for a RecyclerView in a SortedList ordered by postAt. Every insert, removal,
 * move and change the list makes is forwarded to the adapter's notify calls, so the RecyclerView
 * animates them. Rows are identified by their server postId when it is positive, and by postAt
 * otherwise. A pending send therefore enters as an unnumbered entry and is later updated in place
 * by assignPostId, markSendFailed or markSendFailedNg. The view type is the post type, plus 500
 * for other users' posts, with fixed values for header and footer rows; onCreateViewHolder maps
 * each type to a layout and holder. All list access happens under a lock on chatLogs, and several
 * methods call each other while holding it, which relies on Java monitors being reentrant.
 */
package app.chatlog.viewholder;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.viewholder.ChatLogViewHolder;
import app.db.SqliteWrapper;
import app.storage.Log;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.completion.ImageCompletionData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import androidx.recyclerview.widget.SortedList;

public class ChatListAdapter extends RecyclerView.Adapter implements ChatListCallbacks {

    /**
     * Receives the row click and context-menu events set up in bindViewHolder, and the position
     * passed to replaceAt.
     */
    public final ChatLogMenuListener listener;
    public final RoomLogic roomLogic;

    /**
     * Copied into showDate of each ChatLogItemViewHolderBase at bind time, so a change only
     * reaches rows bound afterwards.
     */
    public boolean highlightEnabled = false;

    /**
     * Whether the next loaded page scrolls the list to its newest entry; loading older logs turns
     * it off for that page.
     */
    public boolean scrollToLatest = true;

    /**
     * 表示順に一致して並んでいる必要がある。postAt順に並ぶ。ログの挿入はこのクラスの責務。
     */
    public final SortedList<ChatLogData> chatLogs = new SortedList<>(ChatLogData.class, new SortedList.Callback() {
        // Orders rows by postAt alone; for rows with equal postAt, SortedList uses areItemsTheSame
        // to decide whether an add or a search hits an existing row.
        @Override
        public int compare(Object o1, Object o2) {
            ChatLogData item1 = (ChatLogData) o1;
            ChatLogData item2 = (ChatLogData) o2;
            return Long.compare(item1.getPostAt(), item2.getPostAt());
        }

        // Each callback passes the same range to the matching adapter notify call, keeping the
        // adapter's view of positions in step with the list.
        @Override
        public void onRemoved(int position, int count) {

            if (Log.isEnabled()) {
                Log.log("ChatListAdapter", "onRemoved: position:" + position + " count:" + count);

            }

            ChatListAdapter.this.notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            if (Log.isEnabled()) {
                Log.log("ChatListAdapter", "onMoved: fromPosition:" + fromPosition + " toPosition:" + toPosition);

            }
            ChatListAdapter.this.notifyItemMoved(fromPosition, toPosition);
        }


        @Override
        public void onInserted(int position, int count) {
            if (Log.isEnabled()) {
                Log.log("ChatListAdapter", "onInserted: position:" + position + " count:" + count);

            }
            ChatListAdapter.this.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onChanged(int position, int count) {

            if (Log.isEnabled()) {
                Log.log("ChatListAdapter", "onChanged: position:" + position + " count:" + count);

            }

            ChatListAdapter.this.notifyItemRangeChanged(position, count);
        }

        @Override
        public boolean areContentsTheSame(Object o1, Object o2) {
            ChatLogData oldItem = (ChatLogData) o1;
            ChatLogData newItem = (ChatLogData) o2;
            // A row counts as unchanged only when updatedAt matches and, for masked entries, the
            // content length also matches. For example, a masked entry whose content grows from 0
            // to 12 characters with the same updatedAt counts as changed and is rebound. Bumping
            // updatedAt is how other methods here force a rebind.
            boolean ret
                    = oldItem.getUpdatedAt() == newItem.getUpdatedAt()
                    && (!newItem.isMask() || oldItem.getPostContent().length() == newItem.getPostContent().length());

            if (Log.isEnabled()) {
                Log.log("ChatListAdapter", "areContentsTheSame: oldItem:" + oldItem + " newItem:" + newItem + " ret:" + ret);

            }
            return ret;
        }

        @Override
        public boolean areItemsTheSame(Object o1, Object o2) {
            ChatLogData item1 = (ChatLogData) o1;
            ChatLogData item2 = (ChatLogData) o2;
            boolean ret;

            boolean samePostId = item1.getPostId() == item2.getPostId();

            // 採番済みのpostIdが一致すれば同一、それ以外はpostAtも比較する
            if (samePostId && item1.getPostId() > 0 && item2.getPostId() > 0) {
                ret = true;
                if (Log.isEnabled()) {
                    Log.log("ChatListAdapter", "areItemsTheSame: item1.postId == item2.postId (" + item1.getPostId() + ")");

                }
            } else {
                // Unnumbered entries match only when both postId and postAt are equal, so two
                // entries with postId 0 and postAt values 1000 and 1001 are separate rows.
                ret = samePostId && (item1.getPostAt() == item2.getPostAt());

                if (Log.isEnabled()) {
                    Log.log("ChatListAdapter", "areItemsTheSame: item1:" + item1 + " item2:" + item2 + " ret:" + ret);

                }
            }

            return ret;
        }
    });

    public ChatListAdapter(ChatLogMenuListener listener, RoomLogic roomLogic) {
        this.listener = listener;
        this.roomLogic = roomLogic;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ChatLogViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        synchronized (chatLogs) {
            // Header and footer rows get the fixed types 1000 and 1001, which are checked before
            // the sender offset is applied.
            final ChatLogData data = chatLogs.get(position);
            if (data.isHeader()) {
                return 1000;
            }
            if (data.isFooter()) {
                return 1001;
            }

            // 他人の投稿は500を加算する
            final int userId = data.getPostBy() == MainUserData.getInstance().userId ? 0 : 500;
            // For example, postType 4 yields 4 for the current user's post and 504 for anyone
            // else's, which selects the right-hand and left-hand image layouts in
            // onCreateViewHolder.
            return userId + chatLogs.get(position).getPostType();
        }
    }

    /**
     * Linear scan that requires both postId and postAt to match, so it also finds unnumbered
     * entries; returns -1 when nothing matches.
     */
    public int findPosition(ChatLogData data) {
        synchronized (chatLogs) {
            for (int i = 0; i < chatLogs.size(); i++) {
                ChatLogData item = chatLogs.get(i);
                boolean found = data.getPostId() == item.getPostId() && data.getPostAt() == item.getPostAt();
                if (found) {
                    return i;
                }
            }
            return -1;
        }

    }

    public void remove(ChatLogData data) {
        synchronized (chatLogs) {
            for (int i = 0; i < chatLogs.size(); i++) {
                ChatLogData item = chatLogs.get(i);

                boolean equals;
                // Numbered rows match on postId and rows without one match on postAt; only the
                // first match is removed.
                if (item.getPostId() > 0) {
                    equals = item.getPostId() == data.getPostId();
                } else {
                    equals = item.getPostAt() == data.getPostAt();
                }

                if (equals) {
                    // Runs before the removal while i still points at the entry, so i - 1 is the
                    // row directly above it.
                    refreshHeaderBefore(i);

                    chatLogs.removeItemAt(i);
                    return;
                }

            }
        }
    }

    /**
     * Pairs an entry with its index at lookup time; the index holds only while the list is
     * unchanged, which is why callers use it inside the same lock.
     */
    public class IndexedChatLog {
        final public int position;
        final public ChatLogData data;

        public IndexedChatLog(int position, ChatLogData data) {
            this.position = position;
            this.data = data;
        }
    }

    /**
     * Returns the first entry with this positive postId together with its index, or null when the
     * id is 0 or below or is not present.
     */
    public final IndexedChatLog findIndexedLogByPostId(int postId) {
        if (postId <= 0) {
            return null;
        }

        synchronized (chatLogs) {
            for (int i = 0; i < chatLogs.size(); i++) {
                final ChatLogData item = chatLogs.get(i);
                if (item.getPostId() > 0 && item.getPostId() == postId) {
                    return new IndexedChatLog(i, item);
                }
            }
        }
        return null;
    }

    public ChatLogData getChatLog(int position) {
        synchronized (chatLogs) {
            return chatLogs.get(position);
        }
    }

    public void touchByPostId(int postId) {
        synchronized (chatLogs) {
            // Re-enters the chatLogs monitor already held here; because Java monitors are
            // reentrant, this does not block.
            final IndexedChatLog indexedChatLog = findIndexedLogByPostId(postId);
            if (indexedChatLog == null) {
                return;
            }
            // The new updatedAt makes areContentsTheSame report a change, so the row is rebound;
            // postAt is untouched, so the row keeps its position.
            indexedChatLog.data.setUpdatedAt(System.currentTimeMillis());
            chatLogs.updateItemAt(indexedChatLog.position, indexedChatLog.data);
        }
    }

    /**
     * Like remove, but matches only by a positive postId; ids of 0 or below return at once.
     */
    public void removeByPostId(int postId) {
        if (postId <= 0) {
            return;
        }

        synchronized (chatLogs) {
            for (int i = 0; i < chatLogs.size(); i++) {
                final ChatLogData item = chatLogs.get(i);
                if (item.getPostId() > 0 && item.getPostId() == postId) {

                    refreshHeaderBefore(i); // 直前が日付ヘッダならそれを更新する。

                    chatLogs.removeItemAt(i);
                    return;
                }
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ChatLogViewHolder vh;
        final int layout;
        final View v;

        // Values 3 to 35 are the current user's post types and 503 to 535 the same types from
        // other users, each with its own right or left layout. 500 (type 0 from others) uses the
        // left text layout, and the default case gives the right text layout to any other value.
        switch (viewType) {
            case 1000: {
                layout = R.layout.chatlog_header;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                // The header holder and the item holders receive the shared chatLogs list; the two
                // text holders also receive this adapter.
                vh = new HeaderViewHolder(chatLogs, v);
                break;
            }
            case 1001: {
                layout = R.layout.chatlog_footer;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new PlainTextViewHolder(v);
                break;
            }
            case 1002: {
                layout = R.layout.chatlog_complementing;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new CompletionStateViewHolder(v);
                break;
            }
            case 3: {
                layout = R.layout.chatlog_r_stamp;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new StampViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 4: {
                layout = R.layout.chatlog_r_image;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new ChatLogRImageItemViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 28: {
                layout = R.layout.chatlog_r_location;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new LocationViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 29: {
                layout = R.layout.chatlog_r_file;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new FileChatViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 32: {
                layout = R.layout.chatlog_r_contact;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new ChatLogRContactItemViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 35: {
                layout = R.layout.chatlog_r_questionnaire;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new QuestionnaireViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 33: {
                layout = R.layout.chatlog_r_call;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new ChatLogRCallItemViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 500: {
                layout = R.layout.chatlog_l_text;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new TextViewHolder(chatLogs, roomLogic, this, v);
                break;
            }
            case 503: {
                layout = R.layout.chatlog_l_stamp;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new ChatLogLStampItemViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 504: {
                layout = R.layout.chatlog_l_image;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new ChatLogImageItemViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 528: {
                layout = R.layout.chatlog_l_location;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new ChatLogLLocationItemViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 529: {
                layout = R.layout.chatlog_l_file;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new ChatLogFileItemViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 532: {
                layout = R.layout.chatlog_l_contact;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new ContactViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 535: {
                layout = R.layout.chatlog_l_questionnaire;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new ChatLogLQuestionnaireItemViewHolder(chatLogs, roomLogic, v);
                break;
            }
            case 533: {
                layout = R.layout.chatlog_l_call;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new CallHistoryViewHolder(chatLogs, roomLogic, v);
                break;
            }
            default: {
                layout = R.layout.chatlog_r_text;
                v = AppUtils.inflateLayout(parent, layout, parent, false);
                vh = new ChatLogRTextItemViewHolder(chatLogs, roomLogic, this, v);
                break;
            }
        }

        return vh;
    }

    /**
     * True when the list has no rows at all, with header and footer rows counted as rows.
     */
    public boolean isEmpty2() {
        synchronized (chatLogs) {
            return chatLogs.size() == 0;

        }
    }

    public final void updateMaskedEntry(ChatLogData chatLog) {

        if (Log.isEnabled()) {
            Log.debug("ChatListAdapter", "checkMask:" + chatLog);
        }

        synchronized (chatLogs) {

            // Only a masked entry that now carries content replaces the stored one; unmasked or
            // still-empty entries leave the list unchanged.
            if (chatLog.isMask() && !chatLog.getPostContent().isEmpty()) {

                final IndexedChatLog indexedChatLog = findIndexedLogByPostId(chatLog.getPostId());
                if (indexedChatLog == null) {
                    return;
                }

                // The passed instance replaces the stored row at the found index, and the
                // content-length check in areContentsTheSame makes the new text get rebound.
                chatLogs.updateItemAt(indexedChatLog.position, chatLog);
            }
        }

    }

    public final void refreshHeaderBefore(int itemPosition) {
        // チャットログから削除する際、このログの前がヘッダの場合はタイムスタンプを更新する。
        synchronized (chatLogs) {

            // Position 0 has no row above it. With rows [header, message], removing the message at
            // 1 touches the header at 0 so that it is rebound.
            if (itemPosition > 0) {
                final int prevPosition = itemPosition - 1;
                ChatLogData meta = chatLogs.get(prevPosition);
                if (meta != null && meta.isHeader()) {
                    meta.setUpdatedAt(System.currentTimeMillis());
                    chatLogs.updateItemAt(prevPosition, meta);
                }
            }
        }
    }

    /**
     * Empties the sorted list, which reports a single removal of all size items to the list
     * callback.

     */
    public void clear() {
        synchronized (chatLogs) {

            int size = chatLogs.size();
            if (size == 0) {
                return;
            }

            chatLogs.clear();
        }

    }

    /**
     * A postId of 0 or below is never reported as present, so unnumbered local entries always pass
     * the duplicate checks in addChatLog and addAll.
     */
    public final boolean containsPostId(int postId) {
        if (postId <= 0) {
            return false;
        }

        synchronized (chatLogs) {
            for (int i = 0; i < chatLogs.size(); i++) {
                final ChatLogData data = chatLogs.get(i);
                if (data.getPostId() == postId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the postId of the last row in postAt order, which may be a header or footer row, or
     * -1 when the list is empty; isEmpty2 re-enters the lock already held.
     */
    public int getLastPostId() {
        synchronized (chatLogs) {
            if (isEmpty2()) {
                return -1;
            }
            return chatLogs.get(chatLogs.size() - 1).getPostId();
        }

    }

    /**
     * Searches from the newest row for the unnumbered entry sent at postAt, tags it with
     * POST_ID_SEND_FAILED_NG and returns its index. Returns -1 when no such entry exists or when
     * its postId already equals that marker.
     */
    public int markSendFailedNg(long postAt) {

        synchronized (chatLogs) {
            for (int i = chatLogs.size() - 1; i >= 0; i--) {
                ChatLogData data = chatLogs.get(i);

                if (data.getPostId() <= 0 && data.getPostAt() == postAt) {
                    if (data.getPostId() == ChatLogData.POST_ID_SEND_FAILED_NG) {
                        return -1;
                    }
                    data.setPostId(ChatLogData.POST_ID_SEND_FAILED_NG);
                    chatLogs.updateItemAt(i, data);
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Reads the entry under the lock but binds outside it. Both listeners capture this entry and
     * are set again on every bind, so a recycled view reports the entry it currently shows.
     */
    public void bindViewHolder(ChatLogViewHolder vh, int position) {
        if (Log.isEnabled()) {
            Log.log("ChatListAdapter", "onBindViewHolder: position:" + position + " size:" + getItemCount());

        }

        final ChatLogData data;


        synchronized (chatLogs) {
            data = chatLogs.get(position);

        }


        if (vh instanceof ChatLogItemViewHolderBase) {
            ChatLogItemViewHolderBase ch = (ChatLogItemViewHolderBase) vh;

            ch.showDate = highlightEnabled;

        }

        vh.bindData(data);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.isEnabled()) {
                    Log.log("ChatListAdapter", "onClick: data:" + data.toString());

                }
                listener.onMenuDismissed();
            }
        };
        vh.itemView.setOnClickListener(onClickListener);

        View.OnCreateContextMenuListener createContextMenuListener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (Log.isEnabled()) {
                    Log.log("ChatListAdapter", "onCreateContextMenu: data:" + data.toString());

                }
                // The listener fills the menu for the entry captured at bind time.
                listener.onCreateMenu(data, menu);
            }
        };

        vh.itemView.setOnCreateContextMenuListener(createContextMenuListener);

    }


    @Override
    public int getItemCount() {
        synchronized (chatLogs) {
            return chatLogs.size();
        }
    }

    /**
     * Finds the stored row by postId and postAt through findPosition, not by the given position,
     * and updates it if found; the given position goes to the listener in every case.
     */
    public void replaceAt(int position, ChatLogData chatLog) {
        synchronized (chatLogs) {

            int pos = findPosition(chatLog);
            if (pos != -1) {
                chatLogs.updateItemAt(pos, chatLog);
            }
        }

        listener.onMenuActionSelected(position);
    }

    public void addChatLog(ChatLogData data) {
        synchronized (chatLogs) {

            // A postId that is already present never adds a second row; the incoming copy can only
            // refresh a masked entry through updateMaskedEntry.
            if (containsPostId(data.getPostId())) {
                if (Log.isEnabled()) {
                    Log.debug("ChatListAdapter", "add: postId:" + data.getPostId() + " is already added.");
                }

                updateMaskedEntry(data);
                return;
            }

            chatLogs.add(data);

            // データ追加後は日付ヘッダを追加
            chatLogs.add(RoomLogic.createDateHeader(data));
        }
    }

    public void addAll(Collection<ChatLogData> list) {
        if (Log.isEnabled()) {
            Log.debug("ChatListAdapter", "addAll:" + list.size());
        }
        synchronized (chatLogs) {

            // Batching collects the inserts, so adjacent ones reach the adapter as merged range
            // notifications at endBatchedUpdates; unlike addChatLog, no date headers are added
            // here.
            chatLogs.beginBatchedUpdates();
            for (ChatLogData data : list) {
                if (containsPostId(data.getPostId())) {
                    if (Log.isEnabled()) {
                        Log.debug("ChatListAdapter", "addAll: postId:" + data.getPostId() + " is already added.");
                    }
                    continue;
                }

                chatLogs.add(data);

            }
            chatLogs.endBatchedUpdates();
        }

    }

    /**
     * @param list for IN and OUT
     */
    public void removeDuplicates(ArrayList<ChatLogData> list) {
        synchronized (chatLogs) {
            // Walks both lists from the end. Because j is never reset, each incoming item is
            // compared only with rows at or before the position of the previous match. For
            // example, with rows having postIds [1, 2, 3] and list [2, 3]: 3 matches at j = 2 and
            // is removed; 2 fails against 3, matches at j = 1 and is removed, leaving the list
            // empty.
            int i = list.size() - 1;
            int j = chatLogs.size() - 1;


            for (; i >= 0; i--) {
                while (j >= 0) {
                    ChatLogData item = chatLogs.get(j);
                    if (item == null) {
                        j--;
                        continue;
                    }

                    ChatLogData newItem = list.get(i);

                    if (newItem.getPostId() == item.getPostId()) {
                        // Removing at i is safe during the backward walk because only entries
                        // after i shift.
                        list.remove(i);

                        if (Log.isEnabled()) {
                            Log.debug("ChatListAdapter", "duplicateDeletion: 重複検知⇒除外: postId:" + item.getPostId());
                        }
                        break;
                    }
                    j--;
                }
            }
        }
    }

    /**
     * Gives the newest unnumbered entry sent at postAt its server postId, after which
     * areItemsTheSame and the postId lookups match it by that id; getChatLog re-enters the lock
     * already held.
     */
    public void assignPostId(long postAt, int postId) {

        if (Log.isEnabled()) {
            Log.log("ChatListAdapter", "resetTempChatLog postId=" + postId);

        }


        synchronized (chatLogs) {
            for (int i = chatLogs.size() - 1; i >= 0; i--) {
                ChatLogData data = getChatLog(i);

                if (data.getPostId() <= 0 && data.getPostAt() == postAt) {
                    data.setPostId(postId);
                    chatLogs.updateItemAt(i, data);
                    break;
                }
            }
        }
    }

    /**
     * Same search as markSendFailedNg, but tags the entry with POST_ID_SEND_FAILED; returns -1
     * when it is absent or already carries that marker.
     */
    public int markSendFailed(long postAt) {

        synchronized (chatLogs) {
            for (int i = chatLogs.size() - 1; i >= 0; i--) {
                ChatLogData data = chatLogs.get(i);
                if (data.getPostId() <= 0 && data.getPostAt() == postAt) {
                    if (data.getPostId() == ChatLogData.POST_ID_SEND_FAILED) {
                        return -1;
                    }
                    data.setPostId(ChatLogData.POST_ID_SEND_FAILED);
                    chatLogs.updateItemAt(i, data);
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * 指定したポスト以前のリストについて、既読マーク更新
     *
     * @param context
     * @param postId
     */
    public void refreshReadStatus(Context context, int postId) {


        SqliteWrapper sqLite = SqliteWrapper.getInstance();

        // 該当ポストの位置を取得
        synchronized (chatLogs) {
            // Finds the newest row with this postId; the marking below covers that row and every
            // row above it.
            int pos = -1;
            for (int i = chatLogs.size() - 1; i >= 0; i--) {
                if (chatLogs.get(i).getPostId() == postId) {
                    pos = i;
                    break;
                }
            }

            if (pos != -1) {
                chatLogs.beginBatchedUpdates();
                for (int i = pos; i >= 0; i--) {
                    ChatLogData data = chatLogs.get(i);

                    // Only the current user's numbered posts whose createdAt still equals
                    // updatedAt are touched; ReadStatusViewHolder shows the read mark once those
                    // two values differ.
                    if (data.getPostId() > 0 && data.getPostBy() == MainUserData.getInstance().userId
                            && data.getCreatedAt() == data.getUpdatedAt()) {
                        // Each such row is marked in the database, and the returned updatedAt is
                        // copied in so that areContentsTheSame sees a change. For example, with
                        // the postId at position 5 and unread own posts at 5, 3 and 2, this makes
                        // three database calls, and the three change notifications are sent
                        // together at endBatchedUpdates.
                        final ChatLogData chatLog = sqLite.markChatLogRead(context, data.getRoomId(), data.getPostId());
                        data.setUpdatedAt(chatLog.getUpdatedAt());

                        chatLogs.updateItemAt(i, data);
                    }
                }
                chatLogs.endBatchedUpdates();
            }
        }

    }

    /**
     * Applies newState to each masked entry among the given postIds; ids that are unmasked or
     * absent are skipped.
     */
    public void updateCompletionState(HashSet<Integer> nowUpdatedList, CompletionData.STATE newState) {

        synchronized (chatLogs) {
            chatLogs.beginBatchedUpdates();
            for (Integer pid : nowUpdatedList) {
                IndexedChatLog indexedChatLog = findIndexedLogByPostId(pid);
                if (indexedChatLog == null) {
                    continue;
                }

                final ChatLogData data = indexedChatLog.data;
                if (!data.isMask()) {
                    continue;
                }
                data.setCompletionState(newState);

                // A COMPLETED entry is removed after being located again through indexOf, which
                // searches by postAt and areItemsTheSame; any other state updates the row in
                // place.
                if (newState == CompletionData.STATE.COMPLETED) {

                    SortedList<ChatLogData> cL = chatLogs;
                    int removeIndex = cL.indexOf(data);
                    if (removeIndex == -1) {
                        continue;
                    }
                    cL.removeItemAt(removeIndex);
                    continue;
                } else {
                    chatLogs.updateItemAt(indexedChatLog.position, data);
                }

            }
            chatLogs.endBatchedUpdates();

        }
    }

    /**
     * Sets the image completion state of the entry with this postId and rebinds it; ids that are
     * absent or not positive do nothing.
     */
    public void updateImageCompletionState(int postId, ImageCompletionData.STATE newState) {
        synchronized (chatLogs) {
            IndexedChatLog indexedChatLog = findIndexedLogByPostId(postId);
            if (indexedChatLog == null) {
                return;
            }

            final ChatLogData data = indexedChatLog.data;
            data.setImageCompletionState(newState);
            chatLogs.updateItemAt(indexedChatLog.position, data);
        }
    }


}
