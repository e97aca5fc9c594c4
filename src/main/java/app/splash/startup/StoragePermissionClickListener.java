/*
 * Click handler for the splash permission dialog that either asks for storage permission again or,
 * when requestStorage is false, opens this app's system settings page and then ends the app's
 * process.
 */
package app.splash.startup;

import android.content.Intent;
import android.net.Uri;
import android.view.View;


import app.util.AppUtils;

import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.splash.SplashActivity;

public class StoragePermissionClickListener implements View.OnClickListener {

    public final SplashActivity activity;
    public final boolean requestStorage;

    public StoragePermissionClickListener(SplashActivity activity, boolean requestStorage) {
        this.activity = activity;
        this.requestStorage = requestStorage;
    }

    @Override
    public void onClick(View v) {
        // Clears the activity's reference to the dialog first, so it is null after either branch.
        activity.permissionDialog = null;
        if (requestStorage) {
            // 再度許可リクエストさせる
            // 端末フォルダのアクセス許可をユーザに求める処理
            PermissionManager.requestPermission(activity, PermissionManager.PERMISSION.STORAGE);
        } else {
            // 端末の設定画面を開く処理
            // アプリの設定画面を開く
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The data URI is "package:" followed by this app's package name, which selects this
            // app's details page.
            intent.setData(Uri.parse(AppUtils.newBuilderWith("package:").append(activity.getPackageName()).toString()));
            // The new-task, no-history and exclude-from-recents flags start settings on its own
            // and keep it out of history and the recents list; the process is killed right after
            // the start call.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);

            // プロセスを終了
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

}
