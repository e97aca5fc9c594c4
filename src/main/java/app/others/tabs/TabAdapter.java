/*
 * Adapter that renders TabItem entries as rows with an icon and a title. It reuses tagged row
 * views through a ViewHolder. Each bind tints the icon with the theme's colorPrimary and sets the
 * title from the item's string resource id.
 */
package app.others.tabs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;


import com.veldevo.welvorix.android.R;

import java.util.List;
import app.util.AppUtils;

public class TabAdapter extends ArrayAdapter<TabItem> {

    public LayoutInflater inflater;

    public TabAdapter(
            Context context,
            int resource,
            List<TabItem> objects
    ) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TabItem item = getItem(position);
        ViewHolder holder;

        // Rows without a tag are inflated fresh; tagged rows reuse their cached views.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.other_listview, null);

            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.iconImage);
            holder.nameView = (TextView) convertView.findViewById(R.id.iconName);
            convertView.setTag(holder);
        }

        holder.iconView.setImageResource(item.iconResId);
        // The color is resolved on every bind, so it follows the theme of the adapter's current
        // context.
        int color = AppUtils.resolveThemeColor(getContext().getTheme(), R.attr.colorPrimary);
        // SRC_ATOP keeps the icon's alpha shape and replaces its color with the theme color.
        holder.iconView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // titleResId is passed as a string resource id, not as text.
        holder.nameView.setText(item.titleResId);
        return convertView;
    }

    /**
     * Holds the two child views on the row's tag, so lookups happen only at inflation.
     */
    public static class ViewHolder {

        public ImageView iconView;

        public TextView nameView;
    }
}
