package com.veldevo.welvorix.android.system;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.db.SqliteWrapper;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.gcm.NotificationChannelManager;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SoundSettingActivity;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.userdata.LoginInfo;

/**
 * 未読チャット通知サービス。
 */
public class NotificationReminderService
        extends IntentService {
    //************************************************************************************
    // メソッド
    //************************************************************************************

    /**
     * コンストラクタ
     */
    public NotificationReminderService() {
        super("Notification reminder service");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        final Application application = getApplication();
        if(application != null && application instanceof BaseApplication) {
            final BaseApplication.AppStatus appStatus = ((BaseApplication)application).appStatus;
            if(appStatus != BaseApplication.AppStatus.BACKGROUND && appStatus != BaseApplication.AppStatus.UNKNOWN) {
                // バックグラウンド以外では通知しない
                return;
            }
        }

        // 自動ログインデータの取得
        long ownerId;
        if(MainUserData.getInstance().userId == -1){
            final LoginLogic loginLogic2 = new LoginLogic(new EmptyPlaceholder(),
                    new LoginDataExceptionListener());
            loginLogic2.load();
            final LoginInfo loginInfo = loginLogic2.getLoginInfo();
            if (loginInfo == null) {
                throw new RuntimeException("loginInfo is null");
            }
            ownerId = loginInfo.getUserId();
        }else{
            ownerId = MainUserData.getInstance().userId;
        }

        int unreadCount = SqliteWrapper.getInstance().getUnreadChatCount(getApplicationContext(), ownerId);
        if (unreadCount <= 0)
            return;

        // 設定データの取得
        int flags = Notification.DEFAULT_LIGHTS;

        final SoundSettingActivity.RoomUpdateSE roomUpdateSE = SoundSettingActivity.RoomUpdateSE.find(
                (int)SqliteWrapper.getInstance().getSystemSettingValue(getApplicationContext(), "RoomUpdateSE"));

        //着信音
        Uri uri = null;
        if (roomUpdateSE != SoundSettingActivity.RoomUpdateSE.OFF) {
            try {
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + roomUpdateSE.rawId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //着信音が鳴らせるかどうかの判定
        int soundValue = 0;
        if (uri == null) {
            soundValue = Notification.DEFAULT_SOUND;
        }
        flags = flags | soundValue;
        if (roomUpdateSE != SoundSettingActivity.RoomUpdateSE.OFF) {
            //バイブレーションフラグをセット
            flags = flags | Notification.DEFAULT_VIBRATE;
        }

        final NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent nIntent = new Intent(this, MainTabActivity.class);
        nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String text = getResources().getQuantityString(R.plurals.reminder_unread, unreadCount, unreadCount);

        final NotificationCompat.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = NotificationChannelManager.getChannelId(this, "ch_system");
            builder = new NotificationCompat.Builder(this, channelId);
        }else{
            builder = new NotificationCompat.Builder(this, (String) null);
        }

        builder.setSmallIcon(R.drawable.welvorix_icon_mini);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(text);
        builder.setTicker(text);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(flags);
        builder.setAutoCancel(true);
        if (uri != null)
            builder.setSound(uri);

        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setContentIntent(pIntent);

        if (mNM != null) {
            mNM.notify(1, builder.build());
        }
    }
}
