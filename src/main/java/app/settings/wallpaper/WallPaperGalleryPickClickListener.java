/*
 * Launches a gallery PICK intent for any image type with request code 13, the same code the camera
 * chooser uses, so both results arrive under one code.
 */
package app.settings.wallpaper;

import android.content.Intent;
import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.others.paint.wallpaper.WallPaperSettingActivity;

public class WallPaperGalleryPickClickListener implements View.OnClickListener {

    public final WallPaperSettingActivity activity;

    public WallPaperGalleryPickClickListener(WallPaperSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // pendingPick blocks a second launch; nothing in this listener clears it again.
        if (activity.pendingPick) return;
        activity.pendingPick = true;
        Intent intent = new Intent("android.intent.action.PICK");
        intent.setType("image/*");
        activity.startActivityForResult(intent, 13);
    }
}
