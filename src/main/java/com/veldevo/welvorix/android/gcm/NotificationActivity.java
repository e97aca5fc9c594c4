/*
 * Activity that shows the chat notification dialog when a notification is tapped. When storage
 * permission is granted, onCreate reloads the saved theme through a static LoginLogic shared by
 * all instances. It then removes any dialog fragment restored under the "alert_dialog" tag and
 * shows a new ChatNotificationDialog, styled by theme and by whether the screen is
 * non-interactive. Later intents to the same instance go to onNewIntent, which refreshes that
 * dialog's contents rather than creating another.
 */
package com.veldevo.welvorix.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import app.notify.ChatNotificationDialog;
import app.storage.Log;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;

import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.SettingThemeLogic;
import com.veldevo.welvorix.core.userdata.UserInfo;

/**
 * 通知バーを押した際に表示されるダイアログを表示するアクティビティ<br>
 * 
 * @see ChatNotificationDialog
 */
public class NotificationActivity extends FragmentActivity {
    /**
     * Created on the first permitted onCreate and kept for later instances, since it is static.
     */
    public static LoginLogic loginLogic = null;
    /**
     * Static, so it keeps the last value set by loadTheme or by a stored theme index across
     * instances.
     */
    public static SettingThemeLogic.Theme theme = SettingThemeLogic.Theme.DEFAULT;

    /** チャット表示ダイアログ */
    public ChatNotificationDialog dialog = null;

    /**
     * Takes over the theme the app screens have just loaded, so the next dialog uses it too.
     */
    public static void loadTheme() {
        theme = AllBaseActivity.theme;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ストレージ権限が許可されている場合にテーマを適用する
        if (PermissionManager.hasPermission(this, PermissionManager.PERMISSION.STORAGE)) {
            if (loginLogic == null) {
                loginLogic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
                loginLogic.load();
            }
            loginLogic.load();
            UserInfo userInfo = loginLogic != null ? loginLogic.getUserInfo() : null;
            if (userInfo != null) {
                // Without permission or user info this step is skipped and the previous static
                // theme stays in effect.
                theme = SettingThemeLogic.Theme.valueOf(userInfo.getThemeIndex());
            }
        }

        // ロック画面かどうかを取得
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A non-interactive screen is treated as the lock screen, which selects the style variant
        // with a black dim.
        boolean isLockScreen = !powerManager.isInteractive();

        // 通知ダイアログを表示する
        Fragment restored = getSupportFragmentManager().findFragmentByTag("alert_dialog");
        // The system may restore the earlier dialog fragment after recreation; removing it with
        // commitNow finishes before show adds a new fragment under the same tag, so only one
        // dialog is present.
        if (restored != null) {
            getSupportFragmentManager().beginTransaction().remove(restored).commitNow();
        }
        dialog = new ChatNotificationDialog();

        // テーマとロック画面かどうかに応じてダイアログのスタイルを決める
        switch (theme.ordinal()) {
            case 1:
                dialog.styleResId = !isLockScreen ? R.style.Dialog_ThemeYellow : R.style.Dialog_ThemeYellowWithBlackDim;
                break;
            case 2:
                dialog.styleResId = !isLockScreen ? R.style.Dialog_ThemeBlue : R.style.Dialog_ThemeBlueWithBlackDim;
                break;
            case 3:
                dialog.styleResId = !isLockScreen ? R.style.Dialog_ThemePink : R.style.Dialog_ThemePinkWithBlackDim;
                break;
            case 4:
                dialog.styleResId = !isLockScreen ? R.style.Dialog_ThemeBlack : R.style.Dialog_ThemeBlackWithBlackDim;
                break;
            default:
                dialog.styleResId = !isLockScreen ? R.style.Dialog_Theme : R.style.Dialog_ThemeWithBlackDim;
                break;
        }

        dialog.show(getSupportFragmentManager(), "alert_dialog");
    }

    /**
     * Left empty, so the superclass version is not run.
     */
    @Override
    public void onAttachedToWindow() {
        // do nothing
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        dialog = null;
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // 表示内容を更新する
        if (Log.isEnabled()) {
            Log.debug(ChatNotificationDialog.class.getSimpleName(), "onNotify");
        }
        // Uses the dialog created in this instance's onCreate; onNewIntent reaches an existing
        // instance, so it does not build a new dialog.
        dialog.updateContents();
    }
}
