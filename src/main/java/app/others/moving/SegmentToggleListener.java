/*
 * Toggles the segmented_control switch on each click of the view. Since the state always changes,
 * setChecked notifies any checked-change listener attached to the switch.
 */
package app.others.moving;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.account.moving.MovingActivity;

public class SegmentToggleListener implements View.OnClickListener {
    public final MovingActivity activity;

    public SegmentToggleListener(MovingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SwitchCompat segmentedControl = activity.findViewById(R.id.segmented_control);
        // Inverts the current state, so repeated clicks alternate between on and off.
        segmentedControl.setChecked(!segmentedControl.isChecked());
    }
}
