/*
 * Ties the add-friend pager's scrolling to the activity: each scroll callback hands the activity
 * to AddFriendActivity.reloadLogic, and the other two page callbacks do nothing.
 */
package app.addfriend.listener;

import androidx.viewpager.widget.ViewPager;

import com.veldevo.welvorix.android.task.main.tab.friends.addfriend.AddFriendActivity;

/**
 * Calls AddFriendActivity.reloadLogic while the add-friend pages scroll, so the keyboard of the
 * keyword or one-time ID page does not stay open over another page.
 */
public class AddFriendPageListener implements ViewPager.OnPageChangeListener {

    public final AddFriendActivity activity;

    public AddFriendPageListener(AddFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Runs on every scroll frame, not once per page change, so reloadLogic is called many
        // times during one swipe; the position and offsets are ignored.
        AddFriendActivity.reloadLogic(activity);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
