/*
 * Change listener for the notification master switch. On each change it shows or hides the
 * per-setting layout and the room list together. It also copies the switch state into
 * gcmLogic.flagged, which the save handler sends as all_notification.
 */
package app.gcm.listener;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.notification.gcmsetting.SettingGcmActivity;

public class GcmSwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingGcmActivity activity;
    private final SwitchCompat switchView;

    public GcmSwitchChangeListener(SettingGcmActivity activity2, SwitchCompat switchView2) {
        this.activity = activity2;
        this.switchView = switchView2;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        View eachSettingView = this.activity.findViewById(R.id.eachGcmLayout);
        View roomListView = this.activity.findViewById(R.id.setRoomList);
        // The stored switch is read instead of the isChecked argument, so visibility always
        // follows the switch given at construction.
        if (this.switchView.isChecked()) {
            eachSettingView.setVisibility(View.VISIBLE);
            roomListView.setVisibility(View.VISIBLE);
        } else {
            // GONE removes both views from the layout rather than only hiding them.
            eachSettingView.setVisibility(View.GONE);
            roomListView.setVisibility(View.GONE);
        }
        this.activity.gcmLogic.flagged = this.switchView.isChecked();
    }
}
