/*
 * Routes a tap on a report reason row to the activity's adapter, flipping that reason's checked
 * state.
 */
package ui.report;

import android.view.View;
import android.widget.AdapterView;

import com.veldevo.welvorix.android.task.main.report.ReportActivity;

/**
 * Checks or unchecks the tapped report reason.
 */
public class ReportItemClickListener implements AdapterView.OnItemClickListener {
    public final ReportActivity activity;

    public ReportItemClickListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes the adapter's state array directly.
        activity.m_adapter.toggleItemState(position);
    }
}
