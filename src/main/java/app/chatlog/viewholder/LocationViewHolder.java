/*
 * Shows a shared-location chat row. The read-status base binds first, then the post content is
 * parsed into a LocationData whose name is displayed. Tapping the location area passes its
 * coordinates, name and accuracy to RoomLogic.
 */
package app.chatlog.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.stream.file.LocationData;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import androidx.recyclerview.widget.SortedList;

/**
 * チャットログ、送り主
 */
public class LocationViewHolder extends ReadStatusViewHolder {
    public LinearLayout locationLayout;
    public TextView locationNameView;

    public LocationViewHolder(SortedList<ChatLogData> chatLogs, RoomLogic roomLogic, View itemView) {
        super(chatLogs, roomLogic, itemView);

    }

    @Override
    public void initViews(View v) {
        super.initViews(v);
        this.locationLayout = v.findViewById(R.id.location);
        this.locationNameView = v.findViewById(R.id.location_name);
    }

    @Override
    public void bindData(ChatLogData chatLog) {
        super.bindData(chatLog);
        // The parsed fields are copied into final locals so the click listener keeps the values
        // from this bind.
        LocationData data = AppUtils.parseLocationData(chatLog.getPostContent());
        String name = data.name;
        final double latitude = data.latitude;
        final double longitude = data.longitude;
        final float accuracy = data.accuracy;
        locationNameView.setText(name);

        // The tap handler is attached only when a name was parsed.
        if (name != null) {
            locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    roomLogic.onLocationShared(latitude, longitude, name, accuracy);
                }
            });
        }
    }

}
