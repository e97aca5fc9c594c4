package app.ui.maintab;

import android.view.View;
import android.widget.ImageView;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.google.android.material.tabs.TabLayout;

/**
 * Shows or hides the badge on each of the first three tabs, based on unread data in the database.
 */
public class TabBadgeUpdater implements Runnable {

    public final MainTabActivity activity;

    public TabBadgeUpdater(MainTabActivity activity) {
        this.activity = activity;
    }

    /**
     * When an object implementing interface {@code Runnable} is used
     * to create a thread, starting the thread causes the object's
     * {@code run} method to be called in that separately executing
     * thread.
     * <p>
     * The general contract of the method {@code run} is that it may
     * take any action whatsoever.
     *
     * @see Thread#run()
     */
    @Override
    public void run() {
        // Runs database queries, so each run does the lookups for all three tabs.
        final SqliteWrapper db = SqliteWrapper.getInstance();

        // b(0) may return null when the tab does not exist, so each tab is checked before its
        // badge view is used.
        TabLayout.Tab tab1 = activity.tabLayout.getTabAt(0);
        if (tab1 != null) {
            // Assumes every tab's custom view contains R.id.badge. A missing view would throw
            // here.
            final ImageView badgeView1 = (ImageView) tab1.getCustomView().findViewById(R.id.badge);
            if (db.getRequestedFriendCount(activity) > 0) {
                badgeView1.setImageDrawable(activity.getBadgeDrawable());
                badgeView1.setVisibility(View.VISIBLE);

            } else {
                badgeView1.setVisibility(View.GONE);

            }

        }

        TabLayout.Tab tab2 = activity.tabLayout.getTabAt(1);
        if (tab2 != null) {
            final ImageView badgeView2 = (ImageView) tab2.getCustomView().findViewById(R.id.badge);
            // The second tab and the third tab call hasUnreadRooms with different first flags, so
            // each badge reflects a different set of rooms.
            if (db.hasUnreadChatLogs(activity.getApplicationContext(), true, false)) {
                badgeView2.setImageDrawable(activity.getBadgeDrawable());
                badgeView2.setVisibility(View.VISIBLE);
            } else {
                badgeView2.setVisibility(View.GONE);
            }
        }

        TabLayout.Tab tab3 = activity.tabLayout.getTabAt(2);
        if (tab3 != null) {
            final ImageView badgeView3 = (ImageView) tab3.getCustomView().findViewById(R.id.badge);
            // The third badge also appears when there are pending notices, even if there are no
            // unread rooms.
            if (db.hasUnreadChatLogs(activity, false, false)
                    || (activity.getPendingNotices().size() > 0)) {
                badgeView3.setImageDrawable(activity.getBadgeDrawable());
                badgeView3.setVisibility(View.VISIBLE);
            } else {
                badgeView3.setVisibility(View.GONE);
            }
        }

    }
}
