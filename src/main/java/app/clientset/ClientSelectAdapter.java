/*
 * ArrayAdapter for picking one friend from a searchable list. The adapter's own item list holds
 * what the filter currently shows, while allClients keeps every friend in the first order. getView
 * ignores convertView and returns the single cached row of that friend, so a row's checkbox state
 * survives filtering. Each checkbox listener keeps selectedPosition in step, and ClientFilter
 * swaps the shown items.
 */
package app.clientset;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.UserData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Friends to pick one from, with a search filter. selectedPosition is the index in allClients of
 * the checked friend (-1 for none); each friend keeps one row view, so a checked row can be found
 * again while the filter hides it.
 */
public class ClientSelectAdapter extends ArrayAdapter<UserData> {

    public final ArrayList<UserData> allClients;
    public int selectedPosition = -1;
    public final HashMap<Integer, View> cachedViews = new HashMap<>();
    public final LayoutInflater inflater;

    public ClientSelectAdapter(Context context, int textViewResourceId, List<UserData> clients) {
        super(context, textViewResourceId, clients);
        // A copy is needed because clear and addAll during filtering change the list the adapter
        // was given, which would otherwise shrink allClients too.
        this.allClients = new ArrayList<>(clients);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem returns the filtered item, and indexOf maps it back to its allClients index by
        // equals, so two equal UserData entries share the first one's row.
        return getCachedView(allClients.indexOf(getItem(position)));
    }

    /**
     * The row of allClients.get(index), made on first use.
     */
    public View getCachedView(final int index) {
        View view = cachedViews.get(index);
        if (view != null) {
            return view;
        }
        // Inflated without a parent, so nothing is attached here; the list adds the row when it
        // shows it.
        view = inflater.inflate(R.layout.client_select_listview, null);
        UserData client = allClients.get(index);

        ImageView icon = (ImageView) view.findViewById(R.id.clientIcon);
        File iconFile = new File(CommonVariable.getInstance().getUtilPath(client.getId()));
        if (iconFile.exists()) {
            Picasso.get().load(iconFile).fit().into(icon);
        } else {
            icon.setImageBitmap(CommonVariable.getInstance().createColorIcon(client.getId(), client.getName()));
        }
        ((TextView) view.findViewById(R.id.clientName)).setText(client.getName());
        ((TextView) view.findViewById(R.id.clientComment)).setText(client.getSelfIntro());

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.clientCheckBox);
        // The box reflects the selection only when the row is first built; after that the user's
        // taps change it through the listener below.
        checkBox.setChecked(index == selectedPosition);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking only clears the selection when this row is the selected one; for
                // example, with selectedPosition 5, unchecking row 2 leaves it at 5.
                if (isChecked) {
                    selectedPosition = index;
                } else if (selectedPosition == index) {
                    selectedPosition = -1;
                }
            }
        });
        cachedViews.put(index, view);
        return view;
    }

    /**
     * Shows the friends whose name contains the query, ignoring case; an empty query shows all.
     */
    public class ClientFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Query and names are lowercased with the default locale so the contains test ignores
            // case; for example, query "AB" matches a name containing "ab". A null constraint
            // counts as an empty query.
            String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
            ArrayList<UserData> matches = new ArrayList<>();
            for (UserData client : allClients) {
                if (query.isEmpty() || client.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                    matches.add(client);
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Auto-notify is turned off so clear and addAll don't each refresh the list. The
            // single notifyDataSetChanged afterwards refreshes once and, per ArrayAdapter, turns
            // auto-notify back on.
            setNotifyOnChange(false);
            clear();
            addAll((ArrayList<UserData>) results.values);
            notifyDataSetChanged();
        }
    }
}
