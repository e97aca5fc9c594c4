/*
 * Click handler that forwards a tap to logic.settingListener.onDelayTick; a tap made while no
 * listener is set is silently dropped.
 */
package app.telrevo.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;

public class TelreVoUpdateClick implements View.OnClickListener {
    private final TelreVoSettingActivity activity;

    public TelreVoUpdateClick(TelreVoSettingActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        if (this.activity.logic.settingListener != null) {
            this.activity.logic.settingListener.onDelayTick();
        }
    }
}
