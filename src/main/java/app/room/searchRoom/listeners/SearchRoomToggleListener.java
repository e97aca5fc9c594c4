/*
 * Click listener that opens or closes a notice panel: it flips the activity's greetPending flag,
 * showing the layout with the close icon when the flag becomes true and hiding it with the open
 * icon when it becomes false.
 */
package app.room.searchRoom.listeners;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.SearchPublicRoomActivity;

/**
 * おしらせの開閉を行うリスナー
 */
public class SearchRoomToggleListener implements View.OnClickListener {
    public final SearchPublicRoomActivity activity;
    public final LinearLayout layout;
    public final ImageView imageView;

    public SearchRoomToggleListener(SearchPublicRoomActivity activity, LinearLayout layout, ImageView imageView) {
        this.activity = activity;
        this.layout = layout;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View v) {
        boolean newValue = !activity.greetPending;
        if(newValue) {
            layout.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(activity.getDrawable(R.drawable.news_close));
        }else{
            layout.setVisibility(View.GONE);
            imageView.setImageDrawable(activity.getDrawable(R.drawable.news_open));
        }
        // The flag is written after the views change; if greetPending starts out of step with the
        // layout, for example false while the layout is visible, the first click only brings them
        // into line.
        activity.greetPending = newValue;
    }
}
