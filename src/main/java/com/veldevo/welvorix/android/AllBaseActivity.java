/*
 * Base activity for the app's screens. It keeps one static login logic and theme shared by every
 * activity, and turns the theme into styles, colors and ripples; setContentView loads and applies
 * the theme before the layout is inflated. A reference-counted connectivity receiver sends network
 * changes to onNetworkChanged. When a new network type connects, that method resends pending
 * friend requests and starts connect, which runs a version check whose LoginCallback.onFinish
 * calls connectWelvorix to open or reopen the LinkcastLogic link. Version-check outcomes such as
 * forced update, maintenance or auth failure show one modal dialog at a time, on the UI thread.
 */
package com.veldevo.welvorix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;


import app.chat.RemoveResendRequestTask;
import call.control.CallManager;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import app.db.SqliteWrapper;
import core.net.LinkcastLogic;
import app.storage.Log;
import app.model.VersionCheckListener;
import app.model.VersionCheckListenerManager;

import com.veldevo.welvorix.android.permission.PermissionManager.PERMISSION;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.splash.SplashActivity;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.AddFriendLogic;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.SettingThemeLogic;
import com.veldevo.welvorix.core.userdata.UserInfo;
import com.veldevo.welvorix.android.permission.PermissionManager;

import java.net.SocketException;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * すべての画面が継承するActivityの処理をまとめたクラス
 */
public class AllBaseActivity extends AppCompatActivity implements VersionCheckListener {

    // logic managers.
    public static LoginLogic loginLogic;

    //現在のテーマカラー
    public static SettingThemeLogic.Theme theme = SettingThemeLogic.Theme.DEFAULT;

    // ダイアログ
    public AlertDialog dialog = null;

    /**
     * Created by setConnectivityReceiver and reset to null when it is unregistered, so a non-null
     * value means it is registered.
     */
    public BroadcastReceiver connectivityReceiver;

    /**
     * -1 means there is no connected network. Any other value is the ConnectivityManager type of
     * the last connected network, and onNetworkChanged compares against it to skip repeat
     * broadcasts.
     */
    public int networkType = -1;

    /**
     * The number of setConnectivityReceiver calls minus releaseConnectivityReceiver calls. The
     * receiver is unregistered only when this falls to zero or below.
     */
    public int receiverRefCount = 0;

    // 再送リクエスト処理中
    public boolean resendInProgress = false;

    /**
     * Reads the static theme, so every activity gets the same index.
     */
    public int getThemeIndex() {
        return theme.getIndex();
    }

    /**
     * Returns a color resource id, not a resolved color. Any theme not named here, DEFAULT
     * included, falls back to green.
     */
    public int getThemeColor() {
        switch (theme) {
            case YELLOW: {
                return R.color.yellow_primary;
            }
            case BLUE: {
                return R.color.blue_primary;
            }
            case PINK: {
                return R.color.pink_primary;
            }
            case BLACK: {
                return R.color.black_primary;
            }
            default: {
                return R.color.green;
            }
        }
    }

    /**
     * Uses the same theme mapping as getThemeColor, with the plain pumpkin_ripple for any other
     * theme.
     */
    public int getThemeRipple() {
        switch (theme) {
            case YELLOW:
                return R.drawable.pumpkin_ripple_yellow;
            case BLUE:
                return R.drawable.pumpkin_ripple_blue;
            case PINK:
                return R.drawable.pumpkin_ripple_pink;
            case BLACK:
                return R.drawable.pumpkin_ripple_black;
            default:
                return R.drawable.pumpkin_ripple;
        }
    }

    /**
     * キーボードを隠す
     */
    public void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (this.getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * ネットワークの状態変更を監視するBroadcastReceiverを解除
     */
    public void releaseConnectivityReceiver() {
        // Decrementing first lets paired calls balance. Two set calls bring the count to 2; the
        // first release leaves 1 and returns, and the second reaches 0 and unregisters.
        receiverRefCount--;
        if (Log.isEnabled()) {
            Log.warn(AllBaseActivity.class.getSimpleName(),
                    "releaseConnectivityActionReceiver: refCount:" + receiverRefCount);
        }
        if (receiverRefCount > 0) {
            return;
        }
        // The receiver can still be null here, because setConnectivityReceiver raises the count
        // but returns before creating one when ConnectivityManager is unavailable.
        if (connectivityReceiver != null) {
            if (Log.isEnabled()) {
                Log.warn(AllBaseActivity.class.getSimpleName(), "releaseConnectivityActionReceiver: unregisterReceiver");
            }
            unregisterReceiver(connectivityReceiver);
            // Cleared so that the next setConnectivityReceiver builds and registers a new
            // receiver.
            connectivityReceiver = null;
        }
    }

    /**
     * テーマを読み込む
     */
    public void loadThemeSetting() {
        // The login logic is static, so the first activity to get here creates it for the whole
        // process.
        if (loginLogic == null) {
            loginLogic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
            loginLogic.load();
        }

        //テーマの色を設定
        loginLogic.load();
        final
        UserInfo userInfo = loginLogic != null ? loginLogic.getUserInfo() : null;
        // With no user info, the theme keeps its current value, which is DEFAULT on a fresh
        // process.
        if (userInfo != null) {
            // Turns the stored index back into the enum; the static field changes for all
            // activities.
            theme = SettingThemeLogic.Theme.valueOf(userInfo.getThemeIndex());
        }
    }

    /**
     * スプラッシュ画面からアプリを起動し直す
     */
    public void resetApplication() {
        if (Log.isEnabled()) {
            Log.log(AllBaseActivity.class.getSimpleName(), "resetApplication");
        }

        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        // CLEAR_TASK with NEW_TASK drops every activity in the task, so the app restarts from
        // the splash screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finishes this activity too, so it does not outlive the restart it started.
        finish();
    }

    /**
     * ネットワークの状態変更を監視するBroadcastReceiverを登録
     */
    public void setConnectivityReceiver() {
        // Counted before the ConnectivityManager check, so every call needs a matching release
        // even when no receiver gets created.
        receiverRefCount++;
        if (Log.isEnabled()) {
            Log.warn(AllBaseActivity.class.getSimpleName(),
                    "setConnectivityActionReceiver: refCount:" + receiverRefCount);
        }
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Records the current connected type now, so a later broadcast reporting the same type is
        // skipped by onNetworkChanged.
        networkType = (networkInfo != null && networkInfo.isConnected()) ? networkInfo.getType() : -1;

        // Only one receiver exists per activity, however high the count goes.
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Log.isEnabled()) {
                        Log.warn(AllBaseActivity.class.getSimpleName(), "onReceive: CONNECTIVITY_ACTION");
                    }
                    final ConnectivityManager connectivityManager =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager == null) {
                        if (Log.isEnabled()) {
                            Log.debug(AllBaseActivity.class.getSimpleName(), "ConnectivityManager is null.");
                        }
                        return;
                    }
                    final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // No active network: resetting to -1 makes the next connection of any type
                    // count as a change.
                    if (networkInfo == null) {
                        networkType = -1;
                        if (Log.isEnabled()) {
                            Log.debug(AllBaseActivity.class.getSimpleName(), "NetworkInfo is null.");
                        }
                        return;
                    }
                    if (Log.isEnabled()) {
                        Log.warn(AllBaseActivity.class.getSimpleName(),
                                networkInfo.getTypeName()
                                        + " isAvailable:" + networkInfo.isAvailable()
                                        + " isConnected:" + networkInfo.isConnected());
                    }
                    // Passes the enclosing activity rather than the broadcast context, because
                    // onNetworkChanged updates that activity's fields.
                    onNetworkChanged(AllBaseActivity.this, networkInfo);
                }
            };
            if (Log.isEnabled()) {
                Log.warn(AllBaseActivity.class.getSimpleName(), "setConnectivityActionReceiver: registerReceiver");
            }
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * テーマを適用
     */
    public void applyTheme() {
        // Must run before the layout is inflated for the style to apply to the views, which is why
        // setContentView calls it first.
        switch (theme) {
            case YELLOW:
                setTheme(R.style.AppThemeYellow);
                break;
            case BLUE:
                setTheme(R.style.AppThemeBlue);
                break;
            case PINK:
                setTheme(R.style.AppThemePink);
                break;
            case BLACK:
                setTheme(R.style.AppThemeBlack);
                break;
            default:
                setTheme(R.style.AppTheme);
        }
    }

    /**
     * ステータスのカラー
     */
    public void applyStatusBarColor() {
        Window window = getWindow();
        // The system-bar-background flag must be set, and translucent status cleared, for
        // setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        Context context = getApplicationContext();

        // Uses the darker variant of each theme color; any other theme gets dark_green.
        switch (theme) {
            case YELLOW:
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.yellow_primary_dark));
                break;
            case BLUE:
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.blue_primary_dark));
                break;
            case PINK:
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.pink_primary_dark));
                break;
            case BLACK:
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.black_primary_dark));
                break;
            default:
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.dark_green));
                break;
        }
    }

    /**
     * 認証ダイアログ
     */
    public void showAuthDialog() {
        // A finishing activity shows nothing. A non-null dialog means one is already shown, so
        // auth, maintenance and update dialogs never stack.
        if (isFinishing()) {
            return;
        }
        if (dialog != null) {
            return;
        }

        dialog = CommonVariable.getInstance().showConfirmDialog(this, R.string.user_auth_title,
                R.string.user_auth_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cleared before restarting so that the guard above no longer blocks a new
                        // dialog.
                        dialog = null;
                        resetApplication();
                    }
                });
        dialog.show();
    }

    /**
     * メンテナンスダイアログ
     */
    public void showMaintenanceDialog() {
        if (isFinishing()) {
            return;
        }
        if (dialog != null) {
            return;
        }
        dialog = CommonVariable.getInstance().showConfirmDialog(this, R.string.maintenance_title, R.string.maintenance_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog = null;

                        // Confirming ends the app's process, so maintenance leaves no way to keep
                        // using the app.
                        Process.killProcess(Process.myPid());
                    }
                });
        dialog.show();
    }

    /**
     * Toolbar
     */
    public Toolbar setupToolbar(String title, boolean navigation) {
        // The same white is used for the title text and the tint of the navigation icon.
        int backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.white);
        // The layout must contain R.id.toolbar, or setTitle throws a NullPointerException.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(backgroundColor);
        setSupportActionBar(toolbar);

        if (navigation) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


            // The icon is read after home-as-up is enabled and tinted white with SRC_ATOP, which
            // keeps its shape and replaces its color.
            Drawable drawable = toolbar.getNavigationIcon();
            drawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(drawable);
        }
        return toolbar;
    }

    /**
     * ナビゲーションアイコン付きのToolbar
     */
    public Toolbar setupToolbarWithNavigation(String title) {
        return setupToolbar(title, true);
    }

    /**
     * 強制バージョンアップのダイアログ
     */
    public void showForceUpdateDialog(final String url) {
        if (isFinishing()) {
            return;
        }
        if (dialog != null) {
            return;
        }
        // Both buttons end the process. The first one opens the given url with ACTION_VIEW first;
        // the second only exits.
        dialog = CommonVariable.getInstance().showTwoButtonDialog(AllBaseActivity.this, R.string.force_version_up_title, R.string.force_version_up_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog = null;

                        // The viewer is started before the kill, so the store or browser page
                        // opens while this process stops.
                        final Uri uri = Uri.parse(url);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                        Process.killProcess(Process.myPid());
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog = null;
                        Process.killProcess(Process.myPid());
                    }
                });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity resumed most recently becomes the global listener, so version-check results
        // routed through the manager show on the screen in front.
        VersionCheckListenerManager.versionListener = this;
    }

    @Override
    public void onForceUpdate(final String url) {
        // Dialogs are shown through runOnUiThread, which posts to the main thread or runs at once
        // when already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showForceUpdateDialog(url);
            }
        });
    }

    @Override
    public void onFinish() {
        // Unlike LoginCallback.onFinish, this listener does nothing when a version check completes
        // normally.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onAuthFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAuthDialog();
            }
        });
    }

    @Override
    public void onMaintenance() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMaintenanceDialog();
            }
        });
    }

    /**
     * NORMAL calls LinkcastLogic.connect; RECONNECT closes the link and opens it again.
     */
    public enum LC_CONNECT_TYPE {
        NORMAL,
        RECONNECT,
    }

    @Override
    public void setContentView(int layoutResID) {
        /*
         * ストレージ権限があれば LoginLogic をロードし、Theme の設定もここでする。
         */
        if (loginLogic == null) {
            // The theme is loaded only with storage permission. Without it, loginLogic stays null
            // and a later setContentView tries again.
            if (PermissionManager.hasPermission((Context) this, PERMISSION.STORAGE)) {
                loadThemeSetting();
            }
        }

        // Theme の適用を明示する。
        applyTheme();

        // Inflates through the AppCompat delegate after the theme has been set above.
        getDelegate().setContentView(layoutResID);
    }

    public static void onNetworkChanged(AllBaseActivity activity, NetworkInfo networkInfo) {
        // A disconnect resets the type to -1, so reconnecting even to the same network type is
        // handled as a change.
        if (!networkInfo.isConnected()) {
            activity.networkType = -1;
            if (Log.isEnabled()) {
                Log.warn(AllBaseActivity.class.getSimpleName(), "onConnectedChanged: skip: reason: is not connected.");
            }
            return;
        }

        // For example, a second broadcast for an already recorded Wi-Fi connection stops here,
        // while a switch from Wi-Fi to mobile goes on.
        if (networkInfo.getType() == activity.networkType) {
            if (Log.isEnabled()) {
                Log.warn(AllBaseActivity.class.getSimpleName(),
                        "onConnectedChanged: skip: reason: type(=" + activity.networkType
                                + ") is not modified.");
            }
            return;
        }

        activity.networkType = networkInfo.getType();
        if (Log.isEnabled()) {
            Log.warn(AllBaseActivity.class.getSimpleName(),
                    "onConnectedChanged:" + networkInfo.getTypeName());
        }
        // A userId of 0 or below counts as logged out, so no resend is made, but the reconnect at
        // the end still runs.
        if (MainUserData.getInstance().userId <= 0) {
            // ログイン前は再送しない.
        } else if (!activity.resendInProgress) { // 再送処理中でなければ再送する.

            final SqliteWrapper sq = SqliteWrapper.getInstance();
            final ArrayList<Long> idList = new ArrayList<>();

            final Context context = activity.getApplicationContext();
            SQLiteDatabase database = sq.openReadableDatabase(context);
            if (database != null) {
                // Selects the pending type-0 resend targets stored for the current user, whose
                // numeric id is placed straight into the SQL.
                String query = "SELECT target_id FROM resend_request_table WHERE (request_type = 0 AND as_whom = "
                        + MainUserData.getInstance().userId + ");";
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null) {
                    // moveToFirst returns false on an empty result, so an empty table adds nothing
                    // to the list.
                    for (boolean moveFirst = cursor.moveToFirst(); moveFirst; moveFirst = cursor.moveToNext()) {
                        final long targetId = cursor.getLong(0);
                        // Rows with target_id -1 are left out of the resend.
                        if (targetId != -1L) {
                            idList.add(targetId);
                        }
                    }
                    cursor.close();
                }
            }
            // The in-progress flag is set only when there are ids. RemoveResendRequestTask
            // receives the same list that is sent to addFriends.
            if (!idList.isEmpty()) {
                activity.resendInProgress = true;
                AddFriendLogic.addFriends(idList, new RemoveResendRequestTask(activity, idList));
            }
        }

        // Runs on every new connected type, whether or not the user is logged in or a resend
        // started.
        activity.connect(LC_CONNECT_TYPE.RECONNECT);
    }

    /**
     * Starts a version check, not a socket connection. LoginCallback receives the outcome, and its
     * onFinish calls connectWelvorix with this same connectType.
     */
    public void connect(LC_CONNECT_TYPE connectType) {
        final int buildNumber = BaseApplication.instance.getBuildNumber();
        final String fcmToken = CommonVariable.getFcmToken(getApplicationContext());
        final VersionCheckListener versionCheckListener = new LoginCallback(this, connectType);

        LoginLogic.checkVersion(buildNumber, fcmToken, "", false, versionCheckListener);
    }

    public static void connectWelvorix(AllBaseActivity activity, LC_CONNECT_TYPE connectType) {
        if (Log.isEnabled()) {
            Log.warn(AllBaseActivity.class.getSimpleName(), "connectWelvorix:");
        }

        // 通話中でなく、アプリの状態の序数が 1 以下のときは接続しない
        boolean isInCall = CallManager.getInstance().hasCallLogic();
        // An active call forces the connection even when the app-status check alone would skip it.
        if (!isInCall && BaseApplication.instance.appStatus.ordinal() <= 1) {
            if (Log.isEnabled()) {
                Log.debug(AllBaseActivity.class.getSimpleName(), "connectWelvorix: skip: reason: in background.");
            }
            return;
        }

        try {
            // The player id is the user id written as a decimal string.
            String playerId = "" + MainUserData.getInstance().userId;
            String localIpAddress = BaseApplication.instance.getIpAddress2();
            if (Log.isEnabled()) {
                Log.warn(AllBaseActivity.class.getSimpleName(), "localIp:" + localIpAddress);
            }
            switch (connectType) {
                case NORMAL: {
                    LinkcastLogic.getInstance().connect(localIpAddress, playerId);
                    break;
                }
                case RECONNECT: {
                    // Closing first drops the old link, so open starts a new one for the current
                    // network's address.
                    LinkcastLogic.getInstance().close();
                    LinkcastLogic.getInstance().open(localIpAddress, playerId);
                    break;
                }
            }
        } catch (SocketException e) {
            // A SocketException is only printed; no retry is made here.
            e.printStackTrace();
        }
    }
}
