/*
 * Click handler that flips the given CheckBox between checked and unchecked, so a click on
 * whichever view it is registered on toggles the box.
 */
package app.gcm.listener;

import android.view.View;
import android.widget.CheckBox;

import com.veldevo.welvorix.android.task.main.tab.others.notification.gcmsetting.SettingGcmActivity;

public class CheckBoxToggleListener implements View.OnClickListener {
    private final CheckBox checkBox;

    public CheckBoxToggleListener(SettingGcmActivity activity, CheckBox checkBox2) {
        this.checkBox = checkBox2;
    }

    public void onClick(View v) {
        this.checkBox.setChecked(!this.checkBox.isChecked());
    }
}
