/*
 * Change listener that shows the week scroll view when its button is checked, hides it with GONE
 * otherwise, and stores the same state in logic.enabled.
 */
package app.telrevo.listener;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;

public class WeekScrollVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    private final TelreVoSettingActivity activity;

    public WeekScrollVisibilityListener(TelreVoSettingActivity activity2) {
        this.activity = activity2;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ((HorizontalScrollView) this.activity.findViewById(R.id.week_scroll_view)).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // logic.enabled is written after the visibility, so both always reflect the same isChecked
        // value.
        this.activity.logic.enabled = isChecked;
    }
}
