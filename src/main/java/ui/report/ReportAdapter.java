/*
 * Lists report reasons as rows with a check box and keeps each row's checked state in a boolean
 * array parallel to the item list. Toggling flips one entry and refreshes the list. getView reuses
 * row views and always resets both the text and the box from the array, so a recycled row never
 * shows another row's check.
 */
package ui.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;

import java.util.List;

/**
 * The report reasons, each with a check box; any number of them can be checked.
 */
public class ReportAdapter extends ArrayAdapter<String> {
    public final LayoutInflater inflater;
    public final boolean[] itemStates;

    public ReportAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The array is sized from the list at construction, so valid positions run from 0 to that
        // size minus one, all unchecked at first.
        itemStates = new boolean[objects.size()];
    }

    public boolean getItemState(int position) {
        return itemStates[position];
    }

    public void toggleItemState(int position) {
        itemStates[position] = !itemStates[position];
        // notifyDataSetChanged redraws the rows so the check box follows the flipped state.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are inflated only when no recycled view is offered.
        if (view == null) {
            view = inflater.inflate(R.layout.report_listview, parent, false);
        }
        ((TextView) view.findViewById(R.id.reportReason)).setText(getItem(position));
        ((CheckBox) view.findViewById(R.id.reportCheck)).setChecked(itemStates[position]);
        return view;
    }
}
