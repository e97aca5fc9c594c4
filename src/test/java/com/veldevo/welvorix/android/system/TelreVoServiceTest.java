/*
 * Sets a delayed-receive window ending three seconds from now on a room, through
 * TelreVoSettingActivity.showTelreVo. A post received inside the window should be stored with no
 * notification, and an alarm should be scheduled for TelreVoService. The test waits on the wall
 * clock until the window's end has passed, runs the service with the alarm's intent, and checks
 * that the held post is notified and the window is gone.
 */
package com.veldevo.welvorix.android.system;

import static com.veldevo.welvorix.android.gcm.PushTestSupport.chatPost;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.context;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.joinRoom;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.login;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.notifications;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.opens;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.db.SqliteWrapper;
import app.net.TestServer;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J111: a post inside a room's delayed-receive window is held, and the alarm at the window's end delivers it. */
@RunWith(RobolectricTestRunner.class)
public class TelreVoServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.get();
    }

    @Test
    public void heldPostIsDeliveredWhenTheWindowEnds() throws Exception {
        SqliteWrapper store = login(7401L);
        joinRoom(91L, "Night owls");
        // The window runs from an hour before end to end, so now falls inside it: start is end
        // minus 3600000 ms.
        long end = System.currentTimeMillis() + 3000L;
        // The activity is only built, not set up; showTelreVo is the one call used on it.
        Robolectric.buildActivity(TelreVoSettingActivity.class).get().showTelreVo(91L, end - 3600000L, end, false, 0);

        receive(chatPost(91L, 1, 7402L, "Ivy", "Still up?", "Night owls"));
        assertNotNull(store.getChatLog(context(), 91L, 1));
        assertTrue(notifications().isEmpty());

        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        Intent start = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(TelreVoService.class.getName(), start.getComponent().getClassName());
        // Polls every 50 ms until the clock is strictly past end, so the service runs after the
        // window has closed; this takes about three seconds.
        while (System.currentTimeMillis() <= end) {
            Thread.sleep(50L);
        }
        Robolectric.buildIntentService(TelreVoService.class, start).create().get().onHandleIntent(start);
        // Runs the main-looper work the service posted before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = notifications().get(0);
        assertEquals("Ivy:Still up?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(91L, opens(notification).getLongExtra("room_id", -1L));
        // a one-off window is over once it has ended
        assertFalse(store.isTelreVo(context(), 91L));
    }
}
