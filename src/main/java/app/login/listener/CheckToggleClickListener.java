/*
 * Click handler that flips a check box whenever another view is tapped; the constructor accepts
 * the activity but does not keep it.
 */
package app.login.listener;

import android.view.View;
import android.widget.CheckBox;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class CheckToggleClickListener implements View.OnClickListener {

    private final CheckBox checkBox;

    public CheckToggleClickListener(LoginActivity activity, CheckBox checkBox){
        this.checkBox = checkBox;
    }

    public void onClick(View v) {
        // A toggle triggers the box's checked-change listener just as a direct tap would.
        checkBox.toggle();
    }
}
