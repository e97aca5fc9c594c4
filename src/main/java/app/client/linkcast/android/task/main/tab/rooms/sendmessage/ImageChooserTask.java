package app.client.linkcast.android.task.main.tab.rooms.sendmessage;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

import java.util.List;

/**
 * 送信する画像を選ぶアプリを起動する(結果はリクエストコード0でSendMessageActivityに返る)
 */
public class ImageChooserTask implements Runnable {
    public final SendMessageActivity activity;

    public ImageChooserTask(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // From API 23 on, MATCH_ALL is used so every matching activity is counted, not only those
        // marked as default, which decides between direct launch and chooser.
        final List<ResolveInfo> mediaList = activity.getPackageManager().queryIntentActivities(intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY);
        if (Log.isEnabled()) Log.warn("SendMessageActivity", AppUtils.newBuilderWith("launchImageChooser size:").append(mediaList.size()).toString());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have started finishing between the query and this UI-thread
                // step; then nothing is launched and the open flag is cleared.
                if (activity.isFinishing()) {
                    activity.imageChooserOpen = false;
                    return;
                }
                // 画像選択アプリへ移るときの onPause で後処理が走らないようにする
                BaseApplication.instance.skipPauseWork = true;
                if (mediaList.size() == 1) {
                    activity.startActivityForResult(intent, 0);
                } else if (mediaList.size() > 1) {
                    activity.startActivityForResult(Intent.createChooser(intent, null), 0);
                } else {
                    // With no picker app the pause flag set above is undone, so the activity's
                    // normal pause work runs again.
                    BaseApplication.instance.skipPauseWork = false;
                    activity.imageChooserOpen = false;
                }
            }
        });
    }
}
