package app.room.handlers;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

/**
 * RecyclerViewのスクロールを監視するリスナー。
 */
public class RoomScrollListener extends RecyclerView.OnScrollListener {

    public final RoomActivity activity;

    public RoomScrollListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // 最終表示位置が末尾付近かを記録する
        int lastVisibleItem = activity.chatLayoutManager.findLastVisibleItemPosition();
        activity.isCasting = lastVisibleItem > (activity.chatAdapter.getItemCount() - 2);
        if (Log.isEnabled()) {
            Log.warn("RoomActivity", AppUtils.newBuilderIntStr("lastVisibleItem:", lastVisibleItem, " ItemCount:").append(activity.chatAdapter.getItemCount()).toString());
        }
        // ヘッドラインが表示されている状態で
        // 最終行が見えている場合はヘッドラインを隠してもOK
        if (activity.headlineView != null && (activity.animationState == RoomActivity.AnimationState.SHOW)) {
            // 最終行が見えているかを見る
            if (lastVisibleItem == (activity.chatAdapter.getItemCount() - 1)) {
                // ヘッドラインを隠す
                RoomActivity.runHeadlineOut(activity);
            }
        }

        if (activity.isInForeground && activity.unusedFlag) {
            activity.unusedFlag = false;
        }
    }
}
