/*
 * Fills the sound setting list, each row showing a title and a description from string resources.
 * Row views are reused through a ViewHolder kept in the view's tag, so findViewById runs only when
 * a row is first inflated.
 */
package app.soundsetting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;

import java.util.List;

/**
 * List adapter for the sound settings, each row a title and a description.
 */
public class SoundSelectAdapter extends ArrayAdapter<SoundItem> {

    public LayoutInflater inflater;

    public SoundSelectAdapter(Context context, int resource, List<SoundItem> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SoundItem item = getItem(position);
        ViewHolder holder;

        // A recycled view is reused only when it carries a holder; a view without a tag is
        // replaced by a fresh inflation.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.sound_select_listview, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.soundTitle);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.soundDescription);
            convertView.setTag(holder);
        }

        // The ids go to the resource overload of setText, so they must name string resources.
        holder.titleView.setText(item.titleResId);
        holder.descriptionView.setText(item.descriptionResId);
        return convertView;
    }

    public static class ViewHolder {

        public TextView titleView;

        public TextView descriptionView;
    }
}
