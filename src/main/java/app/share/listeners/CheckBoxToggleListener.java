/*
 * Click listener that flips the checked state of the CheckBox given at construction, whichever
 * view it is attached to.
 */
package app.share.listeners;

import android.view.View;
import android.widget.CheckBox;

import com.veldevo.welvorix.android.task.main.tab.rooms.share.ShareActivity;

public class CheckBoxToggleListener implements View.OnClickListener {
    public final CheckBox checkBox;

    public CheckBoxToggleListener(ShareActivity activity, CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        final CheckBox checkBox = this.checkBox;
        checkBox.setChecked(!checkBox.isChecked());
    }
}
