/*
 * Binds each StampData to a row showing the stamp image, when it was presented, its name, and who
 * presented it with that person's icon. Each row reuses a PresentedStampHolder stored in the
 * view's tag; the presenter's name comes from the database wrapper singleton and feeds both the
 * icon fallback and the formatted from-line.
 */
package app.ui.maintab.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.SqliteWrapper;

import app.welvorix.callback.ImageManager;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.StampData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Callback;

public class PresentedStampAdapter extends ArrayAdapter<StampData> {

    public LayoutInflater inflater;

    public PresentedStampAdapter(Context context, int textViewResourceId, List<StampData> objects) {
        super(context, textViewResourceId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final StampData stamp = this.getItem(position);

        PresentedStampHolder holder;
        // Inflate only when there is no reusable view with a holder tag; otherwise the cached
        // views are rebound.
        if (view == null || view.getTag() == null) {
            view = inflater.inflate(R.layout.presented_stamp_listview, null);
            holder = new PresentedStampHolder();
            holder.stampImage = (ImageView) view.findViewById(R.id.stampImage);
            holder.presentTime = (TextView) view.findViewById(R.id.presentTime);
            holder.stampName = (TextView) view.findViewById(R.id.stampName);
            holder.friendName = (TextView) view.findViewById(R.id.friendName);
            holder.friendIcon = (ImageView) view.findViewById(R.id.friendIcon);
            view.setTag(holder);
        } else {
            holder = (PresentedStampHolder) view.getTag();
        }

        // The stamp image is loaded from the path ImageManager gives for the stamp id and fitted
        // to the view, with no callback, so a failed load sets no fallback image.
        RequestCreator request = Picasso.get().load(ImageManager.getInstance().getStampPath(stamp.getId()));
        request.fit();
        request.into(holder.stampImage, null);

        String date = AppUtils.formatDateTime(stamp.getPresentAt());
        holder.presentTime.setText(date);

        holder.stampName.setText(stamp.getName());

        final long presenterId = stamp.getPresenterId();
        // Looked up once per bind; the anonymous callback below can capture it because it is never
        // reassigned.
        String presenterName = SqliteWrapper.getInstance().getFriendName(getContext(), presenterId, true);

        final ImageView friendIcon = holder.friendIcon;
        // An existing icon file is loaded with Picasso and a load error falls back to a color
        // bitmap from the presenter id and name; when the file is missing, the cancel keeps a
        // pending load for this recycled view from replacing that bitmap.
        final File iconFile  = new File(CommonVariable.getInstance().getUtilPath(presenterId));
        if (iconFile.exists()) {
            RequestCreator request2 = Picasso.get().load(iconFile);
            request2.fit();
            request2.into(friendIcon, new Callback() {
                @Override
                public void onSuccess() {
                    Picasso.get().cancelRequest(friendIcon);
                }

                @Override
                public void onError(Exception e) {
                    Picasso.get().cancelRequest(friendIcon);
                    final Bitmap bitmap = CommonVariable.getInstance().createColorIcon(presenterId, presenterName);
                    friendIcon.setImageBitmap(bitmap);
                }
            });
        }else{
            Picasso.get().cancelRequest(friendIcon);
            friendIcon.setImageBitmap(CommonVariable.getInstance().createColorIcon(presenterId, presenterName));
        }

        // The presenter name is passed as the format argument of the present_history_from string
        // resource.
        String friendStr = getContext().getString(R.string.present_history_from, presenterName);
        holder.friendName.setText(friendStr);
        return view;
    }

    /**
     * All rows are disabled, so taps on them are not reported as item clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public static class PresentedStampHolder {
        public ImageView stampImage;
        public TextView presentTime;
        public TextView stampName;
        public TextView friendName;
        public ImageView friendIcon;
    }

}
