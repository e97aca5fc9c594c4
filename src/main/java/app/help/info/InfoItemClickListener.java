/*
 * Handles taps on the information list. It looks up the tapped InfoItem in the adapter and passes
 * its screen to the listener held by the activity's logic.
 */
package app.help.info;

import android.view.View;

import app.callback.InfoSelectionListener;

import com.veldevo.welvorix.android.task.main.tab.others.information.InformationActivity;

public class InfoItemClickListener implements android.widget.AdapterView.OnItemClickListener {

    public final InformationActivity activity;
    public final InfoAdapter adapter;

    public InfoItemClickListener(InformationActivity activity, InfoAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        InfoItem item = adapter.getItem(position);
        // A null item or a missing listener ends the tap with no effect.
        if(item == null) {
            return;
        }

        InfoSelectionListener listener = activity.logic.listener;
        if(listener != null) {
            listener.showScreen(item.screen);
        }
    }
}
