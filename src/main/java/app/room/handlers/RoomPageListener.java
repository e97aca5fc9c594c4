package app.room.handlers;

import androidx.viewpager.widget.ViewPager;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

/**
 * ページスクロール時に RoomActivity.reloadRoomData を呼ぶリスナー。
 */
public class RoomPageListener implements ViewPager.OnPageChangeListener {

    public final RoomActivity activity;

    public RoomPageListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        RoomActivity.reloadRoomData(activity);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
