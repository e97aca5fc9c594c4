/*
 * Backs a multi-select friend list with a name filter that hides rows without losing their checks.
 * Each user's check lives in checkedUsers and each user's filter result in filterMatches, both
 * indexed like allUsers, while the adapter's own list holds only the rows shown. After every check
 * change or filter, updateCheckedFlags derives checkedFlags, the checks of the shown rows in row
 * order. getView maps a row back to its allUsers index with indexOf, so the checkbox reads and
 * writes the per-user array.
 */
package app.room.setting.listener;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Friends to pick several from, with a name filter. allUsers is the full list and filterMatches
 * tells which of them the filter shows; a user's check survives the filter hiding it, and
 * checkedFlags holds the checks of the rows shown, in their order.
 */
public class UserListAdapter extends ArrayAdapter<UserData> {

    /**
     * A copy of the constructor's list, so the clear() and add() of publishResults, which change
     * the adapter's own list, leave every user here; all index-based arrays follow its order.
     */
    public final ArrayList<UserData> allUsers;
    public boolean[] filterMatches;
    public boolean[] checkedFlags;
    /**
     * Which row view shows each position; a view sits under one position at most, and the map is
     * emptied when filtering changes the rows.
     */
    public final HashMap<Integer, View> viewsByPosition = new HashMap<>();
    public final LayoutInflater inflater;

    /**
     * The checks by index in allUsers.
     */
    public final boolean[] checkedUsers;

    public UserListAdapter(Context context, int textViewResourceId, List<UserData> users) {
        super(context, textViewResourceId, users);
        this.allUsers = new ArrayList<>(users);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkedUsers = new boolean[allUsers.size()];
        filterMatches = new boolean[allUsers.size()];
        for (int i = 0; i < filterMatches.length; i++) {
            filterMatches[i] = true;
        }
        updateCheckedFlags();
    }

    /**
     * Checks or unchecks allUsers.get(index).
     */
    public void setChecked(int index, boolean checked) {
        checkedUsers[index] = checked;
        updateCheckedFlags();
    }

    /**
     * Walks allUsers and copies each matching user's check into the next row slot. With users A,
     * B, C, matches true, false, true and checks false, true, true, the rows are A and C and the
     * result is false, true. The row bound stops the copy if more users match than the adapter
     * holds.
     */
    public final void updateCheckedFlags() {
        boolean[] flags = new boolean[getCount()];
        int row = 0;
        for (int i = 0; i < allUsers.size() && row < flags.length; i++) {
            if (filterMatches[i]) {
                flags[row++] = checkedUsers[i];
            }
        }
        checkedFlags = flags;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.client_select_listview, null);
        }
        // A recycled row no longer stands for the position it showed before.
        Iterator<Map.Entry<Integer, View>> it = viewsByPosition.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == view) {
                it.remove();
            }
        }
        viewsByPosition.put(position, view);

        UserData user = getItem(position);
        // indexOf compares with equals and returns the first match, or -1 when the user is not in
        // allUsers; -1 leaves the box unchecked and its taps unrecorded.
        final int index = allUsers.indexOf(user);

        ImageView icon = (ImageView) view.findViewById(R.id.clientIcon);
        File iconFile = new File(CommonVariable.getInstance().getUtilPath(user.getId()));
        if (iconFile.exists()) {
            Picasso.get().load(iconFile).fit().into(icon);
        } else {
            icon.setImageBitmap(CommonVariable.getInstance().createColorIcon(user.getId(), user.getName()));
        }
        ((TextView) view.findViewById(R.id.clientName)).setText(user.getName());
        ((TextView) view.findViewById(R.id.clientComment)).setText(user.getSelfIntro());

        // The row's tap flips the box; the box then records the check for this user.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.clientCheckBox);
        // The listener is removed before setChecked, since a recycled view still carries the
        // listener of the user it showed before and would record this row's state for that user.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(index >= 0 && checkedUsers[index]);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (index >= 0) {
                    setChecked(index, isChecked);
                }
            }
        });
        return view;
    }

    @Override
    public Filter getFilter() {
        return new UserFilter();
    }

    /**
     * Shows the users whose name contains the query, ignoring case; an empty query shows all.
     */
    public class UserFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint counts as the empty query, which matches everyone; query and names
            // are lower-cased with the default locale so case is ignored.
            String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
            boolean[] matches = new boolean[allUsers.size()];
            for (int i = 0; i < matches.length; i++) {
                matches[i] = query.isEmpty() || allUsers.get(i).getName().toLowerCase(Locale.getDefault()).contains(query);
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filterMatches = (boolean[]) results.values;
            // Notifying is switched off so clear() and each add() do not refresh the list one by
            // one; the single notifyDataSetChanged at the end does it once rows and checks agree.
            setNotifyOnChange(false);
            clear();
            for (int i = 0; i < allUsers.size(); i++) {
                if (filterMatches[i]) {
                    add(allUsers.get(i));
                }
            }
            // Positions now stand for other users, so the old pairs are dropped; checkedFlags is
            // rebuilt after the adds so its length equals the new getCount().
            viewsByPosition.clear();
            updateCheckedFlags();
            notifyDataSetChanged();
        }
    }
}
