/*
 * Click handler that flips the given SwitchCompat; setChecked notifies the switch's change
 * listener whenever the state actually changes, so a registered listener also runs.
 */
package app.gcm.listener;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevo.welvorix.android.task.main.tab.others.notification.gcmsetting.SettingGcmActivity;

public class SwitchToggleClickListener implements View.OnClickListener {
    private final SwitchCompat switchView;

    public SwitchToggleClickListener(SettingGcmActivity activity, SwitchCompat switchView2) {
        this.switchView = switchView2;
    }

    public void onClick(View v) {
        this.switchView.setChecked(!this.switchView.isChecked());
    }
}
