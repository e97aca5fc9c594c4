/*
 * Creates and looks up the app's notification channels, one per CHANNEL category. Each created
 * channel's id is the category prefix plus "_" and the creation time in milliseconds, so lookups
 * match by prefix rather than by exact id. getChannelId finds a matching channel and, when none
 * exists, calls createChannels. createChannels adds only the categories that are missing and takes
 * their sound and vibration from stored system settings through configureChannelSound. Sound and
 * vibration are fixed when a channel is created, so settings saved later do not reach channels
 * that already exist.
 */
package com.veldevo.welvorix.android.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;

import app.db.SqliteWrapper;
import app.storage.Log;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SoundSettingActivity;

import java.util.List;

/**
 * チャンネルの生成やチャンネルからのサウンド設定などを行う。<br>
 *
 */
public class NotificationChannelManager {
    // チャンネル一覧
    public enum CHANNEL {
        // 着信チャンネル
        CALL("ch_call",
                R.string.notification_channel_name_call,
                0,
                /* バッジ表示 */false,
                /* 重要 */true,
                /* バイブレーション */true
        ),
        // キャスト開始通知チャンネル
        CAST("ch_cast",
                R.string.notification_channel_name_cast,
                0,
                /* バッジ表示 */false,
                /* 重要 */true,
                /* バイブレーション */true
        ),
        // ルーム投稿チャンネル
        POST("ch_post",
                R.string.notification_channel_name_post,
                0,
                /* バッジ表示 */true,
                /* 重要 */true,
                /* バイブレーション */true
        ),
        // リクエスト受信チャンネル
        REQUEST("ch_request",
                R.string.notification_channel_name_request,
                0,
                /* バッジ表示 */true,
                /* 重要 */true,
                /* バイブレーション */true
        ),
        // システム通知チャンネル
        SYSTEM("ch_system",
                R.string.notification_channel_name_system,
                0,
                /* バッジ表示 */false,
                /* 重要 */false,
                /* バイブレーション */false
        ),
        ;

        // チャンネルid接頭辞
        public final String idPrefix;
        // チャンネル名
        public final int titleResId;
        // チャンネル説明
        public final int descriptionResId;
        // バッジ表示可フラグ
        public final boolean showBadge;
        // 重要フラグ
        public final boolean important;
        // 設定でバイブレーションをつけるフラグ
        public final boolean enableVibration;

        /**
         * Every constant passes 0 as descriptionResId, so createChannels never sets a description.
         */
        CHANNEL(String idPrefix, int titleResId, int descriptionResId, boolean showBadge, boolean important, boolean vibrationEnabled) {
            this.idPrefix = idPrefix;
            this.titleResId = titleResId;
            this.descriptionResId = descriptionResId;
            this.showBadge = showBadge;
            this.important = important;
            // Read only for channels other than CALL; CALL vibration comes from the
            // IncomingVibration setting instead.
            this.enableVibration = vibrationEnabled;
        }
    }

    // チャンネルid
    public static final String[] channelIds = {
            "channel",
    };

    /**
     * チャンネルidを検索する。
     * 接頭辞"ch_post"で検索する場合は"ch_post_1234567"、"ch_post_4567890"のようなチャンネルidが返る。
     * 見つからない場合はからの文字列を返す。<br>
     *
     * @param context   コンテキスト
     * @param channelId チャンネルidを示す接頭辞
     * @return チャンネルid
     */
    public static String findChannelId(Context context, String channelId) {

        // getSystemService may return null, in which case no lookup is possible and "" is
        // returned.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return "";
        }

        String id = "";

        // Takes the first channel, in the manager's list order, whose id starts with the prefix.
        // No category prefix is a prefix of another, so one category never matches another's
        // channel.
        List<NotificationChannel> channels = manager.getNotificationChannels();
        for (NotificationChannel ch : channels) {
            if (ch.getId().startsWith(channelId)) {
                id = ch.getId();
                break;
            }
        }

        return id;
    }

    /**
     * チャンネルidを取得する。<br>
     * 接頭辞に合うチャンネルがまだ無い場合は、チャンネルを生成してから検索する。<br>
     *
     * @param context   コンテキスト
     * @param channelId チャンネルidを示す接頭辞
     * @return チャンネルid
     */
    public static String getChannelId(Context context, String channelId) {
        String id = findChannelId(context, channelId);
        // An empty result leads to creating channels and retrying the lookup once; if the manager
        // is unavailable the result is still "".
        if (id.isEmpty()) {
            createChannels(context);
            id = findChannelId(context, channelId);
        }
        return id;
    }

    /**
     * チャンネルを生成する。<br>
     * 既存のチャンネルが存在する場合は生成せず、存在しない場合だけ生成する。<br>
     *
     * @param context コンテキスト
     */
    public static void createChannels(Context context) {
        if (Log.isEnabled()) {
            Log.warn("NotificationChannelManager", "createChannels");
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // The existing list is read once before the loop; a category is created only when no
        // existing id starts with its prefix.
        List<NotificationChannel> existingChannels = manager.getNotificationChannels();

        // チャンネル生成処理
        for (CHANNEL ch : CHANNEL.values()) {
            // 既存のチャンネルを探す
            boolean exists = false;
            for (NotificationChannel existingCh : existingChannels) {
                if (existingCh.getId().startsWith(ch.idPrefix)) {
                    exists = true;
                    break;
                }
            }
            // 同一idのチャンネルが存在しない場合のみチャンネルを生成する
            if (!exists) {
                String title = context.getString(ch.titleResId);
                // A new id looks like "ch_post_1234567". Important categories get IMPORTANCE_HIGH
                // and the rest IMPORTANCE_DEFAULT, so only SYSTEM gets the default level.
                NotificationChannel channel = new NotificationChannel(ch.idPrefix + "_" + System.currentTimeMillis(), title,
                        ch.important ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
                if (Log.isEnabled()) {
                    Log.warn("NotificationChannelManager", "create id:" + channel.getId());
                }
                if (ch.descriptionResId > 0) {
                    channel.setDescription(context.getString(ch.descriptionResId));
                }

                // バッジ表示可否を設定する
                channel.setShowBadge(ch.showBadge);
                // ロック画面上での表示を許可する
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // 通知LEDを点灯させる
                channel.enableLights(ch.important);
                // チャンネルに紐づける通知音とバイブレーションを設定する
                configureChannelSound(context, ch, channel);

                // Everything must be configured before this call: once a channel is registered,
                // the platform leaves its sound, vibration and importance under user control.
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * 新規生成するチャンネルに通知音とバイブレーションを設定する。<br>
     * exists==trueの場合はこのメソッドは呼ばれないので、既存チャンネルに対してはサウンド設定はアプリ側の設定があっても効かない。<br>
     *
     * @param context  コンテキスト
     * @param ch       チャンネル
     * @param channel  生成するチャンネル
     */
    public static void configureChannelSound(Context context, CHANNEL ch, NotificationChannel channel) {
        // CALL uses the ringtone setting and ringtone audio attributes; every other category uses
        // the room-update sound effect setting.
        if (CHANNEL.CALL.equals(ch)) {
            // 着信音を着信音として扱う
            Uri jingleUri = null;
            // The stored value is cast to int and mapped through Ringtone.find to get the sound
            // choice.
            int ringtoneId = (int) SqliteWrapper.getInstance().getSystemSettingValue(context, "Ringtone");
            SoundSettingActivity.Ringtone ringtone = SoundSettingActivity.Ringtone.find(ringtoneId);
            if (ringtone != SoundSettingActivity.Ringtone.OFF) {
                try {
                    jingleUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + ringtone.rawId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (jingleUri != null) {
                channel.setSound(jingleUri,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setLegacyStreamType(AudioManager.STREAM_RING)
                                .build()
                );
            } else {
                // With the ringtone off or unparsable, the call channel is made explicitly silent.
                channel.setSound(null, null);
            }

            // バイブの設定
            int isIncomingVibration = (int) SqliteWrapper.getInstance().getSystemSettingValue(context, "IncomingVibration");
            // A non-zero setting enables vibration; otherwise a one-entry pattern of 0 ms is set
            // instead of calling enableVibration(true).
            if (isIncomingVibration != 0) {
                channel.enableVibration(true);
            } else {
                channel.setVibrationPattern(new long[] {0});
            }
        } else {
            // 入場・退場は通知音として扱う
            Uri seUri = null;
            // Applies to every category except CALL, including SYSTEM.
            int seId = (int) SqliteWrapper.getInstance().getSystemSettingValue(context, "RoomUpdateSE");
            SoundSettingActivity.RoomUpdateSE se = SoundSettingActivity.RoomUpdateSE.find(seId);
            if (se != SoundSettingActivity.RoomUpdateSE.OFF) {
                try {
                    seUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + se.rawId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When the effect is OFF or the URI failed, setSound is not called, so the channel
            // keeps the platform's default notification sound rather than going silent as CALL
            // does.
            if (seUri != null) {
                channel.setSound(seUri,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                .build()
                );
            }

            // Uses the category flag: SYSTEM is false and the other categories are true.
            if (ch.enableVibration) {
                channel.enableVibration(true);
            } else {
                channel.setVibrationPattern(new long[] {0});
            }
        }
    }
}
