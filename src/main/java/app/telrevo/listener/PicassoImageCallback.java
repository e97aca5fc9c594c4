/*
 * Picasso callback bound to one ImageView. On success it only cancels the view's request. On error
 * it also shows a bitmap that CommonVariable.createColorIcon builds from the stored userId and
 * name, so a failed load still leaves an image in place.
 */
package app.telrevo.listener;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Callback;

public class PicassoImageCallback implements Callback {
    public final ImageView imageView;
    public final long userId;
    public final String name;

    public PicassoImageCallback(TelreVoSettingActivity activity, ImageView view, long userId, String name){
        this.imageView = view;
        this.userId = userId;
        this.name = name;
    }

    @Override
    public void onSuccess() {
        Picasso.get().cancelRequest(imageView);
    }

    @Override
    public void onError(Exception e) {
        Picasso.get().cancelRequest(imageView);
        // This is the same fallback RoomListAdapter uses when a room has no icon file: the id and
        // the display name are passed to createColorIcon.
        final Bitmap bmp = CommonVariable.getInstance().createColorIcon(userId, name);
        imageView.setImageBitmap(bmp);
    }
}
