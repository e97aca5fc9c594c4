/*
 * Binds a shared-location row. initViews looks up the layout and name view once per holder;
 * bindData runs for each post and calls the parent first. It parses the post content into a name,
 * latitude, longitude and accuracy, shows the name, and makes a tap on the layout hand all four
 * values to roomLogic.onLocationShared.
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
 * Row for a shared location; the post content is parsed into a name and coordinates.
 */
public class ChatLogLLocationItemViewHolder extends ChatLogViewHolder {

    public LinearLayout locationLayout;
    public TextView locationNameView;

    public ChatLogLLocationItemViewHolder(
            SortedList<ChatLogData> dataSource,
            RoomLogic roomLogic,
            View view
    ) {
        super(dataSource, roomLogic, view);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);

        // The casts require the row layout to hold a LinearLayout at R.id.location and a TextView
        // at R.id.location_name.
        locationLayout = (LinearLayout) view.findViewById(R.id.location);
        locationNameView = (TextView) view.findViewById(R.id.location_name);
    }

    @Override
    public void bindData(ChatLogData data) {
        super.bindData(data);

        // The parsed LocationData has its fields read directly, so parseLocationData must return
        // an object for every location post bound here.
        LocationData location = AppUtils.parseLocationData(data.getPostContent());
        // Values are copied into finals so the click handler keeps this post's location even after
        // the holder is rebound.
        final String name = location.name;
        final double latitude = location.latitude;
        final double longitude = location.longitude;
        final float accuracy = location.accuracy;
        locationNameView.setText(name);
        // With a null name no listener is set here, so a recycled row can keep the listener from
        // an earlier location post.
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
