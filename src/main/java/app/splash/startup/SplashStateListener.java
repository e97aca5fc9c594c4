/*
 * Receives the outcomes of the version check and turns each into a splash screen action on the UI
 * thread. Maintenance and forced update show their dialogs. Finishing records the ids of friends
 * with relation 2 as an exception string, then either asks for camera permission or moves on to
 * the welcome screen. Authentication failure is ignored.
 */
package app.splash.startup;

import android.content.Context;
import android.database.Cursor;


import app.util.AppUtils;
import app.db.SqliteWrapper;
import app.model.VersionCheckListener;
import app.storage.Log;

import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.splash.SplashActivity;

import crypto.text.TextUtils2;

import java.util.HashSet;

import net.sqlcipher.database.SQLiteDatabase;

public class SplashStateListener implements VersionCheckListener {
    public final SplashActivity activity;

    public SplashStateListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMaintenance() {
        if (Log.isEnabled()) Log.warn("SplashActivity", "onMaintenance");
        // Each callback posts its work with runOnUiThread, so it may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showMaintenanceDialog();
            }
        });
    }

    @Override
    public void onForceUpdate(String url) {
        if (Log.isEnabled()) Log.warn("SplashActivity", "onForceVersionUp url:" + url);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showForceUpdateDialog(url);
            }
        });
    }

    @Override
    public void onFinish() {
        if (Log.isEnabled()) Log.warn("SplashActivity", "onFinish");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The database reads run on the UI thread. Afterward, goToWelcome is called here
                // only when camera permission is already granted or showPermissionDialog returns
                // false.
                SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
                Context context = activity.getApplicationContext();
                String userids = null;
                // フレンドリストの取得
                HashSet<Long> friendIds = new HashSet<>();
                SQLiteDatabase db = sqliteWrapper.openReadableDatabase(context);
                if (db != null) {
                    // Friend ids are kept in a HashSet, so duplicates collapse and the joined
                    // order is not fixed: ids 9 and 5 may give "5,9" or "9,5".
                    Cursor cursor = db.rawQuery("SELECT user_id FROM friend_table WHERE relation = 2;", null);
                    if (cursor != null) {
                        for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                            friendIds.add(cursor.getLong(0));
                        }
                        cursor.close();
                        if (!friendIds.isEmpty()) {
                            userids = TextUtils2.join(",", friendIds);
                        }
                    }
                }
                // Nothing is saved when the table has no matching rows, the database cannot be
                // opened or the cursor is null.
                if (userids != null) {
                    // Example saved text for friends 5 and 9: the fixed message, then "user_id =
                    // 5,9" and a newline.
                    String errorData = AppUtils.concatThreeStrings(
                            "versionCheck login login_id is null or empty\n user_id = ",
                            userids,
                            "\n"
                    );
                    CommonVariable.getInstance().saveExceptionString(errorData);
                }

                // 端末カメラへのアクセス許可を確認する
                if (!PermissionManager.hasPermission((Context) activity, PermissionManager.PERMISSION.CAMERA)) {
                    // 端末カメラへのアクセス許可を要求する
                    if (!activity.showPermissionDialog(PermissionManager.PERMISSION.CAMERA)) {
                        // ウェルカム画面を呼び出す
                        activity.goToWelcome();
                    }
                } else {
                    // ウェルカム画面を呼び出す
                    activity.goToWelcome();
                }
            }
        });
    }

    /**
     * On authentication failure, the splash screen stays as it is.
     */
    @Override
    public void onAuthFailed() {
        // do nothing
    }

}
