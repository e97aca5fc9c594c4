/*
 * Shows each phone number string of the list as a row, inflating the row layout only when the
 * recycled view is missing or carries no PhoneNumberHolder in its tag, and otherwise reusing the
 * holder to set the text.
 */
package app.ui.maintab.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;

import java.util.List;

public class PhoneNumberAdapter extends ArrayAdapter<String> {
    public LayoutInflater inflater = null;

    public PhoneNumberAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final String item = this.getItem(position);
        PhoneNumberHolder holder;

        // A view without a tag is rebuilt rather than cast, so the holder used below is never
        // null.
        if (view == null || view.getTag() == null) {
            view = inflater.inflate(R.layout.phone_number_listview, null);
            holder = new PhoneNumberHolder();
            holder.phoneNumber = view.findViewById(R.id.phone_number);
            view.setTag(holder);
        } else {
            holder = (PhoneNumberHolder) view.getTag();
        }

        holder.phoneNumber.setText(item);

        return view;
    }

    public static class PhoneNumberHolder {
        public TextView phoneNumber;
    }

}
