/*
 * Picasso callback for the room image on the room info screen. When the load fails, it puts a
 * color icon built from the room's id and name into the image view; a successful load needs no
 * action.
 */
package room.info;

import android.graphics.Bitmap;
import android.widget.ImageView;


import com.veldevo.welvorix.android.task.main.tab.rooms.room.info.RoomInfoActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.RoomData;
import com.squareup.picasso.Callback;

/**
 * Falls back to a generated room icon when the room image fails to load.
 */
public class RoomImageErrorCallback implements Callback {

    public final RoomData roomData;
    public final ImageView imageView;

    public RoomImageErrorCallback(RoomInfoActivity activity, RoomData roomData, ImageView imageView) {
        this.roomData = roomData;
        this.imageView = imageView;
    }

    @Override
    public void onError(Exception ex) {
        // Built from the room data captured at construction, so it reflects the room as it was
        // then.
        Bitmap bitmap = CommonVariable.getInstance().createColorIcon(roomData.getId(),
                roomData.getName());
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onSuccess() {}
}
