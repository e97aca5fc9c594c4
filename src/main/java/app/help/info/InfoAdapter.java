/*
 * Renders the information menu as single-text rows from InfoItem entries. An item whose screen is
 * not NONE shows its title resource and is clickable. An item with screen NONE shows the app's
 * version name and is not clickable. In debug builds that version row is registered for the
 * activity's context menu. Recycled rows are unregistered before rebinding, so only the row now
 * showing the version keeps the menu.
 */
package app.help.info;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.logic.InformationLogic;

import java.util.List;
import java.util.Locale;

public class InfoAdapter extends ArrayAdapter<InfoItem> {
    public Activity activity;
    public LayoutInflater inflater;

    public InfoAdapter(Activity activity, int rs, List<InfoItem> items) {
        super(activity, rs, items);
        this.activity = activity;
        inflater = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        InfoItem item = getItem(position);
        ViewHolder holder;

        // A view without a ViewHolder tag is inflated fresh.
        if((v == null) || (v.getTag() == null)) {
            v = inflater.inflate(R.layout.information_listview, null);
            holder = new ViewHolder();
            holder.nameView = (TextView)v.findViewById(R.id.infoName);
            v.setTag(holder);

        } else {
            holder = (ViewHolder)v.getTag();
            // Unregistering first means a recycled view that once showed the version row loses its
            // context menu if it now shows a titled item.
            if(ApplicationBuildManager.BuildType.DEBUG == ApplicationBuildManager.buildType) {
                activity.unregisterForContextMenu(v);
            }
        }

        if(item == null) {
            // no item to bind
        } else if(item.screen != InformationLogic.SCREEN.NONE) {
            holder.nameView.setText(item.titleResId);
        } else {
            // The version name is read from this app's own package info; if the lookup fails, the
            // row shows an empty string.
            PackageInfo info = null;
            try {
                String packageName = getContext().getPackageName();
                info = getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if(info != null) {
                // The text is the localized version label, then " : ", then the version name.
                holder.nameView.setText(String.format(Locale.getDefault(), "%s : %s",
                        getContext()
                                .getString(R.string.information_version), info.versionName));
            } else {
                holder.nameView.setText("");
            }

            if(ApplicationBuildManager.BuildType.DEBUG == ApplicationBuildManager.buildType) {
                activity.registerForContextMenu(v);
            }
        }

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        InfoItem item = getItem(position);
        // Screen NONE marks the version row, which is display only.
        return item.screen != InformationLogic.SCREEN.NONE;
    }

    public static class ViewHolder {
        public TextView nameView;
    }
}
