/*
 * Runnable for when the address of the current location could not be obtained; it shows a long
 * toast and resets the activity's addressRequested flag to false.
 */
package room.location;

import android.widget.Toast;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.map.LocationMapActivity;

public class LocationMapFailedTask implements Runnable {

    public final LocationMapActivity activity;

    public LocationMapFailedTask(LocationMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, R.string.location_map_failed_here_location, Toast.LENGTH_LONG).show();
        activity.addressRequested = false;
    }

}
