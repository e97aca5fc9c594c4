/*
 * Runnable that returns the chosen place to the caller. The activity's latitude, longitude and
 * zoom plus the given location name go into a result intent with RESULT_OK, and then the activity
 * finishes.
 */
package room.location;

import android.app.Activity;
import android.content.Intent;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.map.LocationMapActivity;

public class LocationMapResultTask implements Runnable {

    public final LocationMapActivity activity;
    public final String locationName;

    public LocationMapResultTask(LocationMapActivity activity, String locationName) {
        this.activity = activity;
        this.locationName = locationName;
    }

    @Override
    public void run() {
        Intent intent = new Intent();
        intent.putExtra("latitude", activity.latitude);
        intent.putExtra("longitude", activity.longitude);
        intent.putExtra("location", locationName);
        intent.putExtra("zoom", activity.zoom);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
        // The flag is reset after finish(). Because finish only schedules teardown, this write
        // still reaches the activity object.
        activity.addressRequested = false;
    }

}
