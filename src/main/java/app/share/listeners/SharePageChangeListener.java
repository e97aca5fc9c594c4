/*
 * Page listener that, on every scroll callback, sets the action bar subtitle from the activity's
 * titleResIds at the current position, then asks the activity to rebuild its options menu and
 * update its page state. The select and scroll-state callbacks do nothing.
 */
package app.share.listeners;

import androidx.viewpager.widget.ViewPager;

import com.veldevo.welvorix.android.task.main.tab.rooms.share.ShareActivity;

public class SharePageChangeListener implements ViewPager.OnPageChangeListener {
    public final ShareActivity activity;

    public SharePageChangeListener(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called repeatedly while scrolling; position must be a valid index into titleResIds.
        activity.getSupportActionBar().setSubtitle(activity.titleResIds[position]);

        activity.invalidateOptionsMenu();
        activity.updatePageState();
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageSelected(int state) {
    }
}
