/*
 * Click handler that sends a delayed-receive schedule for the selected room. It reads the room and
 * time fields from activity.logic and turns them into start and end timestamps relative to now. It
 * then posts these, with the repeat flag and week flags, to ApiEndpoints.SET_DELAY_RECEIVE.
 * Without a settingListener the click does nothing, and if no room is selected it reports
 * NONE_ROOM through showDelayError instead of sending. The reply goes to a TelreVoSettingCallback
 * built from the same values, and onDelayReset is called before the request is executed.
 */
package app.telrevo.listener;

import android.view.View;

import app.callback.TelreVoListener;
import app.storage.Log;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.welvorix.callback.TelreVoSettingCallback;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.TelreVoLogic;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TelreVoSaveClickListener implements View.OnClickListener {
    public final TelreVoSettingActivity activity;
    public TelreVoSaveClickListener(TelreVoSettingActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        // The listener is read once here and checked again before sending. The second check reads
        // activity.logic.settingListener directly.
        TelreVoListener settingListener = activity.logic.settingListener;
        if(settingListener != null) {
            // 対象となるルームの設定確認
            if(activity.logic.selectedRoom == null) {
                settingListener.showDelayError(TelreVoLogic.SETTING_ERROR.NONE_ROOM);

            } else {
                // 現在時刻(タイムスタンプ)を取得
                long timestamp = System.currentTimeMillis();

                // timestampからカレンダーインスタンスを取得
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(timestamp);

                // 開始時刻のカレンダーインスタンスを取得
                Calendar startAt = Calendar.getInstance();
                // The start keeps today's date, takes its hour from logic.startTime and its minute
                // from logic.endTime, and sets seconds to zero. Milliseconds stay as they were in
                // the current time.
                startAt.setTimeInMillis(timestamp);
                startAt.set(Calendar.HOUR_OF_DAY, activity.logic.startTime);
                startAt.set(Calendar.MINUTE, activity.logic.endTime);
                startAt.set(Calendar.SECOND, 0);

                // 終了時刻のカレンダーインスタンスを取得
                Calendar endAt = Calendar.getInstance();
                // The end likewise keeps today's date and takes its hour from logic.delay and its
                // minute from logic.count.
                endAt.setTimeInMillis(timestamp);
                endAt.set(Calendar.HOUR_OF_DAY, activity.logic.delay);
                endAt.set(Calendar.MINUTE, activity.logic.count);
                endAt.set(Calendar.SECOND, 0);

                if(Log.isEnabled()) Log.warn("TelreVoLogic", new StringBuilder("checkDayStraddle before: now:").append(now.getTime()).append(" start:").append(startAt.getTime()).append(" end:").append(endAt.getTime()).toString());

                // 今と開始、終了時刻の比較
                boolean isStartAddToday = false;
                boolean isEndAddToday = false;
                // 現在時刻が開始時刻以降の場合
                if(now.compareTo(startAt) >= 0) {
                    // 現在時刻が終了時刻以降の場合
                    if(now.compareTo(endAt) >= 0) {
                        // 終了時刻 < 開始時刻 < 現在時刻
                        // 終了時刻を翌日扱いにする.
                        if(startAt.compareTo(endAt) >= 0) {
                            if(Log.isEnabled()) Log.warn("TelreVoLogic", "checkDayStraddle: end < start < now");
                            isEndAddToday = true;
                        } else {
                            // 開始時刻 < 終了時刻 < 現在時刻
                            // 開始、終了時刻の双方とも翌日扱いにする.
                            if(Log.isEnabled()) Log.warn("TelreVoLogic", "checkDayStraddle: start < end < now");
                            // Example: now 20:00, start 08:00 and end 12:00 means today's window
                            // has already passed, so both times move to tomorrow.
                            isStartAddToday = true;
                            isEndAddToday= true;
                        }
                    } else {
                        // 開始時刻 < 現在時刻 < 終了時刻
                        if(Log.isEnabled()) Log.warn("TelreVoLogic", "checkDayStraddle: start < now < end");
                        // 双方共に当日のため変更無し.
                    }
                } else {
                    if(now.compareTo(endAt) >= 0) {
                        // 終了時刻 < 現在時刻 < 開始時刻
                        // 終了時刻を翌日扱いにする.
                        if(Log.isEnabled()) Log.warn("TelreVoLogic", "checkDayStraddle: end < now < start");
                        // Example: now 12:00, start 22:00 and end 06:00 keeps the start tonight
                        // and moves the end to tomorrow 06:00.
                        isEndAddToday = true;
                    } else {
                        // In the order now < end < start, the end also moves to tomorrow. In the
                        // order now < start < end, both times stay today.
                        if(startAt.compareTo(endAt) >= 0) {
                            // 現在時刻 < 終了時刻 < 開始時刻
                            // 終了時刻を翌日扱いにする.
                            if(Log.isEnabled()) Log.warn("TelreVoLogic", "checkDayStraddle: now < end < start");
                            isEndAddToday = true;
                        } else {
                            if(Log.isEnabled()) Log.warn("TelreVoLogic", "checkDayStraddle: now < start < end");
                        }
                    }
                }

                // 翌日扱いの時刻を1日進める
                if(isStartAddToday) {
                    // Calendar.add on DATE rolls over month and year ends, so 31 Dec becomes 1
                    // Jan.
                    startAt.add(Calendar.DATE, 1);
                }
                if(isEndAddToday) {
                    endAt.add(Calendar.DATE, 1);
                }

                if(Log.isEnabled()) Log.warn("TelreVoLogic", new StringBuilder("checkDayStraddle before: now:").append(now.getTime()).append(" start:").append(startAt.getTime()).append(" end:").append(endAt.getTime()).toString());

                // パラメータ構築
                long roomId = activity.logic.selectedRoom.getId();
                long startTimestamp = startAt.getTimeInMillis();
                long endTimestamp = endAt.getTimeInMillis();
                // logic.enabled is sent as the repeat flag, and getFlags supplies the week value.
                boolean isRepeat = activity.logic.enabled;
                int flags = activity.logic.getFlags(); // 繰り返し設定
                // The callback is built with the same room, times and flags that go into the JSON
                // body. onDelayReset then runs before the request is executed.
                if(activity.logic.settingListener != null) {

                    // リクエスト送信処理
                    PostRequest req = RequestFactory.createPostRequest(new TelreVoSettingCallback(
                            activity.logic,
                            roomId,
                            startTimestamp,
                            endTimestamp,
                            isRepeat,
                            flags
                    ));

                    // UI上の内容を初期状態に戻す
                    activity.logic.settingListener.onDelayReset();

                    // リクエスト送信
                    JSONObject json = new JSONObject();
                    // The body carries the current user id, the room, both timestamps, repeat, the
                    // week flags and res_code 1, plus the common params that
                    // VersionCheckListenerManager adds. A JSONException is rethrown as an
                    // unchecked exception, so no request is sent.
                    try {
                        json.put("user_id", MainUserData.getInstance().userId);
                        json.put("room_id", roomId);
                        json.put("start_time", startTimestamp);
                        json.put("end_time", endTimestamp);
                        json.put("repeat", isRepeat);
                        json.put("week", flags);
                        json.put("res_code", 1);
                        VersionCheckListenerManager.addCommonParams(json);
                    } catch(JSONException e) { throw new RuntimeException(e); }
                    req.execute(ApiEndpoints.SET_DELAY_RECEIVE, json.toString());
                }
            }
        }
    }
}
