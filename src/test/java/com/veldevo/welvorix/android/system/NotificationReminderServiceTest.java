/*
 * Tests the daily unread reminder. The first test leaves one unread post, clears its notification
 * and stops the only tracked screen through a fresh ActivityTracker. That should schedule a daily
 * repeating alarm whose intent starts NotificationReminderService, and running the service posts
 * notification 1 with the plural unread text and an intent for MainTabActivity. The second test
 * sets the app status to FOREGROUND and checks that the service then posts nothing.
 */
package com.veldevo.welvorix.android.system;

import static com.veldevo.welvorix.android.gcm.PushTestSupport.chatPost;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.context;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.joinRoom;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.login;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.opens;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.net.TestServer;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.pin.PinLockActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** J110: leaving the app sets the daily unread reminder; it tells how many posts wait and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReminderServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.get();
    }

    @Test
    public void leavingTheAppSetsAReminderOfTheUnreadPosts() throws Exception {
        login(7301L);
        joinRoom(81L, "Family");
        receive(chatPost(81L, 1, 7302L, "Gus", "Dinner?", "Family"));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The push's own notification is cleared first, so that only the reminder can be at id 1
        // afterwards.
        manager.cancelAll();

        // the last screen of the app stops
        BaseApplication app = (BaseApplication) context();
        // A separate tracker is made rather than driving a full activity lifecycle, so only the
        // two calls below move the app status.
        BaseApplication.ActivityTracker tracker = app.new ActivityTracker();
        // Built but not set up; the tracker only needs the activity object.
        PinLockActivity screen = Robolectric.buildActivity(PinLockActivity.class).get();
        // Started and then stopped leaves no screen started, which is what leaving the app means
        // here.
        tracker.onActivityStarted(screen);
        tracker.onActivityStopped(screen);

        // getNextScheduledAlarm gives the next recorded alarm; its operation PendingIntent holds
        // the service's start intent.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationReminderService.class.getName(), start.getComponent().getClassName());

        // onHandleIntent is called directly on the test thread, so the notification exists when
        // the next line reads it.
        Robolectric.buildIntentService(NotificationReminderService.class, start).create().get().onHandleIntent(start);
        Notification reminder = shadowOf(manager).getNotification(1);
        // With one unread post, quantity 1 and the format argument 1 pick the singular text.
        assertEquals(context().getResources().getQuantityString(com.veldevo.welvorix.android.R.plurals.reminder_unread, 1, 1),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainTabActivity.class.getName(), opens(reminder).getComponent().getClassName());
    }

    @Test
    public void noReminderWhileTheAppIsOnScreen() throws Exception {
        login(7311L);
        joinRoom(82L, "Work");
        receive(chatPost(82L, 1, 7312L, "Hal", "Standup", "Work"));
        BaseApplication app = (BaseApplication) context();
        // Set by hand, with no screen started, so the service sees the app as in front.
        app.appStatus = BaseApplication.AppStatus.FOREGROUND;
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        Intent start = new Intent(context(), NotificationReminderService.class);
        Robolectric.buildIntentService(NotificationReminderService.class, start).create().get().onHandleIntent(start);
        // getNotification gives null when nothing was posted under id 1.
        assertNull(shadowOf(manager).getNotification(1));
    }
}
