package app.settings.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.util.AppUtils;

import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.tab.others.paint.wallpaper.WallPaperSettingActivity;

import java.io.File;

public class WallPaperCameraPickClickListener implements View.OnClickListener {

    public final WallPaperSettingActivity activity;

    public WallPaperCameraPickClickListener(WallPaperSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.pendingPick) return;
        activity.pendingPick = true;
        // Without the camera permission the flag is cleared and nothing opens, so a later click
        // can try again.
        if (!PermissionManager.hasPermission((Context) activity, PermissionManager.PERMISSION.CAMERA2)) {
            activity.pendingPick = false;
            return;
        }

        Intent intent = new Intent("android.intent.action.PICK");
        intent.setType("image/*");

        // The name is the current time in milliseconds plus ".jpg", so each capture gets a new
        // file unless two clicks fall in the same millisecond.
        String fileName = System.currentTimeMillis() + ".jpg";
        File photo = new File(AppUtils.getCameraDir(activity), fileName);
        // imageUri is kept on the activity so the result handler can find the camera output. It is
        // the file's own URI, as only the app's trim screen reads it.
        activity.imageUri = Uri.fromFile(photo);

        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The camera writes to the URI from getCameraOutputUri, while imageUri above holds the
        // plain file URI of the same photo.
        cameraIntent.putExtra("output", AppUtils.getCameraOutputUri(activity, photo));

        Intent chooser = Intent.createChooser(intent, null);
        chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{cameraIntent});
        activity.startActivityForResult(chooser, 13);
    }
}
