/*
 * Runs on the IntentService worker thread for each delivered intent: reads a user id and a room id
 * from the extras, checks in the local database whether delayed receiving is on for that room, and
 * if so loads the room's details and its not-yet-received chat logs and posts a notification for
 * each through MyFcmListenerService. The service stops itself when delayed receiving is off, or
 * when the room's delay-time state is not paused. The Handler created with the service is passed
 * to every notification call.
 */
package com.veldevo.welvorix.android.system;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.gcm.MyFcmListenerService;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;

import java.util.ArrayList;

/**
 * 遅延受信処理を行う。
 */
public class TelreVoService
        extends IntentService{
    //************************************************************************************
    // フィールド
    //************************************************************************************
    /**
     * ハンドラ
     */
    public Handler handler = new Handler();

    //************************************************************************************
    // メソッド
    //************************************************************************************
    @Override
    public void onCreate() {
        super.onCreate();
        hashCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hashCode();
    }

    /**
     * The name given to IntentService labels the worker thread that runs onHandleIntent.
     */
    public TelreVoService() {
        super("Delay receive service");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        hashCode();

        // Without extras there is no room to look up, so the intent is dropped without calling
        // stopSelf.
        final Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // Both ids default to 0 when the extra is absent, and 0 is used as-is in the database
        // lookups below.
        final long owner_id = bundle.getLong("user_id", 0);
        final long room_id = bundle.getLong("room_id", 0);

        if (!SqliteWrapper.getInstance().isTelreVo(getApplicationContext(), room_id)) {
            // 遅延受信が無効になっているので、終了する
            hashCode();
            stopSelf();
            return;
        }

        // 受信していないチャットログを取得し、通知する
        final RoomData data = SqliteWrapper.getInstance().getDetailRoomData(getApplicationContext(), room_id);
        // A missing room returns without stopSelf, unlike the disabled case above.
        if (data == null) {
            // ルームの詳細データが取得できなければ、何もせずに終了する
            return;
        }
        final ArrayList<ChatLogData> logList = SqliteWrapper.getInstance().getNewChatLogs(getApplicationContext(), owner_id, room_id);
        if (logList.size() > 0) {
            hashCode();
            logList.size();
            for (final ChatLogData log : logList) {
                // Each log is notified on its own, all with the same room name taken from the room
                // details.
                MyFcmListenerService.notifyChatLog(getApplicationContext(), getApplication(), log, handler, data.getName());
            }
        }

        // ルームの状態が有効でなければ終了する
        if (!SqliteWrapper.getInstance().getDelayTimeState(getApplicationContext(), room_id).paused) {
            hashCode();
            // Reached only when the delay-time state's paused flag is false; a paused room skips
            // this call and leaves the service running.
            stopSelf();
        }
    }

}
