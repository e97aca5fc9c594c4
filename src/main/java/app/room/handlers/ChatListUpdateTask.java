/*
 * Applies a loaded batch of chat log entries to the room's chat adapter. It clears the adapter or
 * deduplicates against it, appends the batch, and optionally scrolls to the newest item. It then
 * either fades the list in or enables highlighting directly. When the batch ends with a footer
 * entry, it also queues StopPostTask on the UI thread to switch the room into the stopped-posting
 * state.
 */
package app.room.handlers;

import android.animation.ObjectAnimator;

import app.chatlog.viewholder.ChatListAdapter;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.data.ChatLogData;

import java.util.ArrayList;
import java.util.Collection;

public class ChatListUpdateTask implements Runnable {

    public final RoomActivity.ChatListLoadTask owner;
    /**
     * Raw list of ChatLogData entries; the footer check casts the last element to ChatLogData.
     */
    public final ArrayList list;

    public ChatListUpdateTask(RoomActivity.ChatListLoadTask owner, ArrayList list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public void run() {
        if (owner.activity.chatList != null) {
            ChatListAdapter adapter = owner.activity.chatAdapter;
            if (adapter != null) {
                if (owner.clear) {
                    adapter.clear();
                }
                else {
                    adapter.removeDuplicates(list);
                }
                owner.activity.chatAdapter.addAll((Collection) list);
                // 末尾へのスクロール中は一時的にフラグを落とす
                boolean inForeground = owner.activity.isInForeground;
                // isInForeground is forced to false for the duration of the scroll and then
                // restored, so anything reading it during the scroll sees false.
                owner.activity.isInForeground = false;
                if (adapter.scrollToLatest) {
                    owner.activity.chatLayoutManager.scrollToPosition(owner.activity.chatAdapter.getItemCount() - 1);
                }
                // scrollToLatest is reset to true after every batch, so setting it to false
                // suppresses the scroll for one batch only.
                adapter.scrollToLatest = true;
                owner.activity.isInForeground = inForeground;
                // リストが透明な場合はフェードインさせる
                if (owner.activity.chatList.getAlpha() < 1.0f) {
                    // The fade runs from 0 to 1 over 300 ms. AlphaAnimatorListener turns
                    // highlighting on when the fade ends, so highlighting stays off while the list
                    // is fading in.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(owner.activity.chatList, "alpha", 0f, 1f);
                    objectAnimator.setDuration(300);

                    // animation for alpha
                    objectAnimator.addListener(new AlphaAnimatorListener(owner));
                    objectAnimator.start();
                }
                else {
                    owner.activity.chatAdapter.highlightEnabled = true;
                }
            }
        }
        // The isEmpty check comes first, so an empty batch never reaches get(-1).
        if (!list.isEmpty() && ((ChatLogData) list.get(list.size() - 1)).isFooter()) {
            owner.activity.runOnUiThread(new StopPostTask(owner.activity));
        }
    }
}
