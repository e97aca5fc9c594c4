/*
 * Process-wide holder for the current call: it keeps the active CallLogic, the call screen's view
 * callbacks and related media objects, and builds the system notification for calls. setCallLogic
 * also hands the same logic to LinkcastLogic so both work on one call, and the getters and setters
 * for logic and callbacks are synchronized on the instance. buildCallNotification is static and
 * reads ringtone and vibration settings from SqliteWrapper, for incoming calls only; notifyChatLog
 * stores a chat log entry through the same database wrapper.
 */
package call.control;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.db.SqliteWrapper;
import app.media.capture.PeerManager;
import app.media.capture.PeerSession;
import app.util.AppUtils;
import core.callback.CallLogicListener;
import core.net.LinkcastLogic;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.gcm.NotificationChannelManager;
import com.veldevo.welvorix.android.task.call.CallActivity;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SoundSettingActivity;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.CallLogic;

public class CallManager implements CallLogicListener {

    /**
     * Created lazily by getInstance, which runs under the class lock so concurrent first calls
     * make one object.
     */
    public static CallManager instance = null;

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public CallViewCallbacks viewCallbacks = null;
    public CallLogic callLogic = null;
    public PeerSession peerSession = null;
    public PeerManager peerManager = null;
    public ActivityManager activityManager = null;

    public synchronized void setCallLogic(CallLogic logic) {
        callLogic = logic;
        // Keeps LinkcastLogic pointing at the same call; passing null clears both.
        LinkcastLogic.getInstance().callLogic = logic;
    }

    public synchronized boolean hasCallLogic() {
        return callLogic != null;
    }

    public synchronized CallLogic getCallLogic() {
        return callLogic;
    }

    public synchronized void setViewCallbacks(CallViewCallbacks callbacks) {
        viewCallbacks = callbacks;
    }

    public synchronized boolean isCurrentCall(String callId) {
        // False whenever no call logic is set.
        return callLogic != null && callLogic.isCurrentCallId(callId);
    }

    public static Notification buildCallNotification(Context context, String msg, String content, Bitmap bitmap, boolean incoming) {
        final Intent intent = new Intent(context, CallActivity.class);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder;
        // From API 26 notifications need a channel; incoming calls use the ch_call channel and
        // other calls ch_system, looked up by NotificationChannelManager.
        if (Build.VERSION.SDK_INT >= 26) {
            final String channelId = NotificationChannelManager.findChannelId(context, incoming ? "ch_call" : "ch_system");
            builder = new NotificationCompat.Builder(context, channelId);
        }
        else {
            builder = new NotificationCompat.Builder(context, (String) null);
        }

        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(R.drawable.welvorix_icon_mini);
        builder.setColor(ContextCompat.getColor(context, R.color.green));
        builder.setContentTitle(msg);
        builder.setContentText(content);
        builder.setContentIntent(pendingIntent);
        // set the importance for call
        builder.setPriority(incoming ? 1 : 0);
        builder.setCategory("call");
        builder.setWhen(System.currentTimeMillis());

        // Incoming call notifications clear when tapped; others stay.
        builder.setAutoCancel(incoming);

        if (incoming) {
            {
                // The stored Ringtone setting is an int code mapped to a Ringtone entry; OFF
                // leaves the notification without a sound.
                final int r = (int) SqliteWrapper.getInstance().getSystemSettingValue(context, "Ringtone");
                final SoundSettingActivity.Ringtone ringtone = SoundSettingActivity.Ringtone.find(r);
                if (ringtone != SoundSettingActivity.Ringtone.OFF) {
                    // Builds an android.resource URI from the package name and the raw resource
                    // ID, so the notification plays a bundled sound.
                    final Uri sound = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(context.getPackageName())
                            .path(AppUtils.newBuilderWith("").append(ringtone.rawId).toString())
                            .build();
                    builder.setSound(sound, AudioManager.STREAM_RING);
                }
            }

            // Any nonzero IncomingVibration setting turns on the default vibration pattern.
            if ((int) SqliteWrapper.getInstance().getSystemSettingValue(context, "IncomingVibration") != 0) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            {
                // The full-screen intent lets CallActivity open directly, for example over the
                // lock screen.
                builder.setFullScreenIntent(pendingIntent, true);
            }

            final Notification notification = builder.build();
            // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
            notification.flags |= Notification.FLAG_INSISTENT;
            return notification;
        }
        return builder.build();
    }

    public void notifyChatLog(ChatLogData chatLogData) {
        SqliteWrapper.getInstance().addChatData(BaseApplication.instance.getApplicationContext(), chatLogData);
    }
}
