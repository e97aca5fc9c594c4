/*
 * Two chat pushes in different rooms each start the popup activity. The test builds the popup from
 * the first recorded start intent and checks that the pager in its dialog holds both posts. It
 * also checks that the title follows the page shown, and that the open button starts the main
 * screen for that page's room and finishes the popup.
 */
package com.veldevo.welvorix.android.gcm;

import static com.veldevo.welvorix.android.gcm.PushTestSupport.chatPost;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.joinRoom;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.login;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.net.TestServer;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainTabActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J109: the popup a chat push brings up shows the unread posts and opens the room of the one shown. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.get();
    }

    @Test
    public void popupPagesThroughUnreadPostsAndOpensTheRoom() throws Exception {
        login(7101L);
        joinRoom(61L, "Choir");
        joinRoom(62L, "Chess");
        // Eve's post is dated a minute before Finn's, so the two posts have a fixed order; page 0
        // is expected to show Finn's newer post and page 1 Eve's.
        receive(chatPost(61L, 1, 7102L, "Eve", "Rehearsal moved", "Choir").put("post_at", System.currentTimeMillis() - 60000L));
        receive(chatPost(62L, 1, 7103L, "Finn", "Your move", "Chess"));
        Application app = RuntimeEnvironment.getApplication();
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), popup.getComponent().getClassName());
        // Drains the remaining recorded starts, so none is left over when the open button's start
        // is read later.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the second post's popup: the same screen
        }

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, popup).setup().get();
        // Runs the queued main-looper work, so the dialog and its pager are filled before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.dialog.getDialog().findViewById(R.id.pager);
        TextView title = activity.dialog.getDialog().findViewById(R.id.title);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Chess / Finn", title.getText().toString());

        // Changing the page updates the title with no looper idle in between.
        pager.setCurrentItem(1);
        assertEquals("Choir / Eve", title.getText().toString());
        activity.dialog.getDialog().findViewById(R.id.open).performClick();
        // The work behind the open click is run before the started intent and the finishing state
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent room = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(61L, room.getLongExtra("room_id", -1L));
        assertTrue(activity.isFinishing());
    }
}
