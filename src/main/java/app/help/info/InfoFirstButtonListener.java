/*
 * Button click handler that asks the information activity's logic to fetch information; the
 * clicked view is unused.
 */
package app.help.info;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.others.information.InformationActivity;

public class InfoFirstButtonListener implements View.OnClickListener {

    public final InformationActivity activity;

    public InfoFirstButtonListener(InformationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.logic.fetchInformation();
    }
}
