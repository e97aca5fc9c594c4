/*
 * Tracks the stamp pager: any scroll closes the keyboard, and each newly selected page stores its
 * stamp id as the "LastFocusedStampId" system setting, with the position logged when logging is
 * enabled.
 */
package welvorix.sendmessage.ui;

import androidx.viewpager.widget.ViewPager;

import app.db.SqliteWrapper;
import app.storage.Log;

import com.veldevo.welvorix.android.data.AndroidStampData;
import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * SendMessage画面のスタンプ選択イベントを処理するクラス.
 * ページ選択時、最終選択スタンプIDを記録します.
 */
public class PageSelectedListener implements ViewPager.OnPageChangeListener {
    public final SendMessageActivity activity;

    public PageSelectedListener(final SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        SendMessageActivity.closeKeyboard(activity);
    }

    @Override
    public void onPageSelected(int position) {
        if (Log.isEnabled()) {
            Log.warn(SendMessageActivity.class.getSimpleName(), "onPageSelected:" + position);
        }

        final AndroidStampData stampData = activity.stampAdapter.getStampAt(position);
        // A page whose AndroidStampData holds no StampData stores -1; for example, selecting such
        // a page at position 2 saves -1 rather than an id.
        final long id = stampData.getStampData() != null
                      ? stampData.getStampData().getId()
                      : -1;
        // The write uses the application context, not the activity, as its context argument.
        SqliteWrapper.getInstance().setSystemSettingValue(activity.getApplicationContext(), "LastFocusedStampId", id);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }
}
