/*
 * Refreshes the text color, icon tint and enabled state of the attachment buttons in the
 * activity's bar view. The movie and file buttons are enabled or grayed out from the room logic's
 * permission checks. The contact, camera, gallery and location buttons are always painted in the
 * enabled color, and their enabled flag is not touched. Each icon is fetched fresh, tinted with
 * SRC_ATOP and set as the button's top compound drawable, so text and icon always share one color.
 */
package app.room.handlers;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.logic.RoomLogic;
import androidx.core.content.ContextCompat;

public class AttachButtonsUpdateTask implements Runnable {

    public final RoomActivity activity;

    public AttachButtonsUpdateTask(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // color1 is the enabled tint and color2 the disabled tint, both resolved through the
        // application context.
        int color1 = ContextCompat.getColor(activity.getApplicationContext(), R.color.white);
        int color2 = ContextCompat.getColor(activity.getApplicationContext(), R.color.gray);
        // 動画
        Button button = (Button) activity.carotenBarView.findViewById(R.id.movie);
        // && binds tighter than ||, so the button is enabled when it is neither locked nor
        // restricted, or whenever it is explicitly allowed. For example, locked=true and
        // allowed=true gives enabled, while locked=true and allowed=false gives disabled.
        boolean enabled = !activity.roomLogic.isMovieButtonLocked() && !activity.roomLogic.isMovieButtonRestricted() || activity.roomLogic.isMovieButtonAllowed();
        int color = enabled ? color1 : color2;
        button.setTextColor(color);

        // A disabled button gets a gray icon to match its gray text.
        Drawable drawable = activity.getDrawable(R.drawable.room_file_video);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        button.setEnabled(enabled);

        // ファイル
        button = (Button) activity.carotenBarView.findViewById(R.id.file);
        // File sending is enabled by the static group-room switch or by the room's own permission
        // check.
        enabled = RoomLogic.sendFileInGroupRoomEnabled || activity.roomLogic.isFileButtonAllowed();
        color = enabled ? color1 : color2;
        button.setTextColor(color);

        drawable = activity.getDrawable(R.drawable.room_post_file);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        button.setEnabled(enabled);

        // 友達紹介
        button = (Button) activity.carotenBarView.findViewById(R.id.contact);

        // The contact button always uses the enabled color, whatever state its enabled flag is in.
        button.setTextColor(color1);

        drawable = activity.getDrawable(R.drawable.room_introduce_friend);
        drawable.setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        // カメラ
        button = (Button) activity.carotenBarView.findViewById(R.id.camera);
        color = color1;
        button.setTextColor(color);

        drawable = activity.getDrawable(R.drawable.room_file_camera);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        // ギャラリー
        button = (Button) activity.carotenBarView.findViewById(R.id.image);
        color = color1;
        button.setTextColor(color);

        drawable = activity.getDrawable(R.drawable.room_file_image);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        // 位置情報
        button = (Button) activity.carotenBarView.findViewById(R.id.location);
        color = color1;
        button.setTextColor(color);

        drawable = activity.getDrawable(R.drawable.location_pin);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }
}
