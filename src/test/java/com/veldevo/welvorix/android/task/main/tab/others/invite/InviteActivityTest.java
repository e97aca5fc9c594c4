/*
 * Checks the invite button on a screen reached from the Others tab. One press must start an
 * ACTION_SEND intent whose text is the invite header followed by a short link, and the server's
 * short URL table must map that link's key to a URL ending in the user's invite code. A second
 * press must share exactly the same text, so no second short link is made.
 */
package com.veldevo.welvorix.android.task.main.tab.others.invite;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainScreenTestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J39: the invite button shares a short link to my invitation, and later shares the same link. */
@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
    /**
     * Each test gets its own helper, which opens the main screen and its child screens;
     * closeScreens shuts them after every test.
     */
    private final MainScreenTestSupport screens = new MainScreenTestSupport();

    @BeforeClass
    public static void startServer() throws Exception {
        // before the app loads ApiEndpoints, which reads the server's address once
        server();
    }

    @After
    public void closeScreens() {
        screens.close();
    }

    @Test
    public void theInviteLinkIsShared() throws Exception {
        long quin = register("quin39", "Quin");
        // start logs in as quin39 and opens the main screen, and fromOthersTab then opens
        // InviteActivity from there.
        InviteActivity screen = screens.fromOthersTab(screens.start("quin39", quin), InviteActivity.class);
        ShadowActivity shadow = shadowOf(screen);

        screen.findViewById(R.id.inviteButton).performClick();
        // The short link comes from the server, so the share intent starts only after its reply
        // has arrived.
        await(() -> shadow.peekNextStartedActivity() != null);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(screen.getString(R.string.invite_url_header) + " http://") && text.contains("/s/"));
        // the short link leads to the invitation with my code
        String key = text.substring(text.indexOf("/s/") + 3);
        // The key must already be in the server's shortUrls, and its target must end with "/" plus
        // this user's inviteCode.
        assertTrue(server().data.shortUrls.get(key).endsWith("/" + server().data.users.get(quin).inviteCode));

        // The second press must share the same text, so the link made by the first press is
        // reused.
        screen.findViewById(R.id.inviteButton).performClick();
        await(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(text, shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
