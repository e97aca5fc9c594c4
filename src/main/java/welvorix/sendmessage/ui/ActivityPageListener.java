/*
 * Hides the soft keyboard whenever the attached pager scrolls, by handing its activity to
 * SendMessageActivity.dismissKeyboard.
 */
package welvorix.sendmessage.ui;

import androidx.viewpager.widget.ViewPager;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * SendMessage画面のページャイベントを処理するクラス.
 * スクロールイベント発生時、SendMessageActivityへ通知します.
 */
public class ActivityPageListener implements ViewPager.OnPageChangeListener {
    public final SendMessageActivity activity;

    public ActivityPageListener(final SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Runs on every scroll callback, not once per page change, so the keyboard closes as soon
        // as a swipe starts; page selection and scroll state changes are ignored.
        SendMessageActivity.dismissKeyboard(activity);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
