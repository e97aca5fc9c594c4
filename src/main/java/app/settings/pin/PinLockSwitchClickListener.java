/*
 * Flips the PIN lock switch on click, copies the new state into pinLockEnabled and revalidates the
 * entries.
 */
package app.settings.pin;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevo.welvorix.android.task.main.tab.others.pin.SettingPinLockActivity;

public class PinLockSwitchClickListener implements View.OnClickListener {

    public final SettingPinLockActivity activity;
    public final SwitchCompat lockSwitch;

    public PinLockSwitchClickListener(SettingPinLockActivity activity, SwitchCompat lockSwitch) {
        this.activity = activity;
        this.lockSwitch = lockSwitch;
    }

    @Override
    public void onClick(View v) {
        // The new state is the inverse of what the switch shows now, so a checked switch becomes
        // unchecked and the reverse.
        boolean checked = !lockSwitch.isChecked();
        lockSwitch.setChecked(checked);
        activity.pinLockEnabled = checked;
        // pinLockEnabled is set first, so validatePasswords sees the new state.
        activity.validatePasswords();
    }
}
