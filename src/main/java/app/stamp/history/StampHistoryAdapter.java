/*
 * Binds each gift history row: the stamp image, the formatted gift time and the stamp name come
 * from the StampData, then the other party's name and icon are filled in. Whether the current user
 * is the presenter decides the direction. That choice picks the friend id from the receiver or the
 * presenter. The name is looked up through SqliteWrapper, and the icon comes from a stored file or
 * a generated color icon.
 */
package app.stamp.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.util.AppUtils;
import app.welvorix.callback.ImageManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Rows of the gift history: the stamp, when it was given, and the friend it came from or went to
 * (a stamp the user gave names its receiver).
 */
public class StampHistoryAdapter extends ArrayAdapter<StampData> {

    public final LayoutInflater inflater;

    public StampHistoryAdapter(Context context, int textViewResourceId, List<StampData> objects) {
        super(context, textViewResourceId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one; only a null convertView inflates a new
        // layout.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.presented_stamp_listview, null);
        }
        StampData stamp = getItem(position);

        ImageView stampImage = (ImageView) view.findViewById(R.id.stampImage);
        Picasso.get().load(ImageManager.getInstance().getStampPath(stamp.getId())).fit().into(stampImage);
        ((TextView) view.findViewById(R.id.presentTime)).setText(AppUtils.formatDateTime(stamp.getPresentAt()));
        ((TextView) view.findViewById(R.id.stampName)).setText(stamp.getName());

        // Compares the presenter id with the logged-in user's id: equal means the user gave this
        // stamp, so the friend is the receiver; otherwise the friend is the presenter.
        boolean sent = stamp.getPresenterId() == MainUserData.getInstance().userId;
        long friendId = sent ? stamp.getReceiverId() : stamp.getPresenterId();
        String friendName = SqliteWrapper.getInstance().getFriendName(getContext(), friendId, true);
        ImageView friendIcon = (ImageView) view.findViewById(R.id.friendIcon);
        File iconFile = new File(CommonVariable.getInstance().getUtilPath(friendId));
        if (iconFile.exists()) {
            Picasso.get().load(iconFile).fit().into(friendIcon);
        } else {
            // Rows are recycled, so a Picasso load started earlier in this view could finish later
            // and replace the color icon; cancelling it keeps the generated icon in place.
            Picasso.get().cancelRequest(friendIcon);
            friendIcon.setImageBitmap(CommonVariable.getInstance().createColorIcon(friendId, friendName));
        }
        ((TextView) view.findViewById(R.id.friendName)).setText(getContext().getString(
                sent ? R.string.present_history_to : R.string.present_history_from, friendName));
        return view;
    }
}
