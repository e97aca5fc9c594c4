/*
 * Click handler that runs the activity's headline-out step and then jumps the chat list straight
 * to its last item without animation.
 */
package app.room.handlers;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class LatestScrollClickListener implements View.OnClickListener {

    public final RoomActivity activity;

    public LatestScrollClickListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        RoomActivity.runHeadlineOut(activity);
        activity.chatLayoutManager.scrollToPosition(activity.chatAdapter.getItemCount() - 1);
    }
}
