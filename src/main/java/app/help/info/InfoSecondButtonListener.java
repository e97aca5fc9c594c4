/*
 * Button click handler that calls notifyListener on the information activity's logic, whichever
 * view was clicked.
 */
package app.help.info;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.others.information.InformationActivity;

public class InfoSecondButtonListener implements View.OnClickListener {

    public final InformationActivity activity;

    public InfoSecondButtonListener(InformationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.logic.notifyListener();
    }
}
