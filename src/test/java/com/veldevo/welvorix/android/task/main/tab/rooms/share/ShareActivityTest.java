/*
 * Drives a plain-text share from another app all the way to a room post against the local test
 * server. It creates two users and a private room with both as hosts, logs in as the first user,
 * and checks that the incoming ACTION_SEND is only handed on to the splash screen with a
 * from_share flag. The test then opens the share screen itself, using a MainTabLogic that it fills
 * and registers with LogicManager. Ticking the one listed room and pressing post must produce a
 * push to the other member that carries the text. OK on the completion dialog then closes the
 * screen.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.share;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import app.net.TestServer;
import app.share.listeners.ChatRoomListFragment;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.StartupDataLoader;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.gcm.PushTestSupport;
import com.veldevo.welvorix.android.task.splash.SplashActivity;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import appserver.ServerData;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J75: text another app shares goes, after the start, to the room chosen on the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started once for the class, so it is there before any activity sends a
        // request.
        TestServer.get();
    }


    @Test
    public void sharedTextIsPostedToTheChosenPrivateRoom() throws Exception {
        ServerData data = TestServer.get().data;
        ServerData.User alice = data.newUser();
        alice.name = "Alice";
        ServerData.User bob = data.newUser();
        bob.name = "Bob";
        ServerData.Room room = data.newRoom();
        room.openness = RoomData.OPENNESS.PRIVATE.getIndex();
        // The private room's name is the two member ids joined by a comma; for example, ids 3 and
        // 4 give "3,4".
        room.name = alice.id + "," + bob.id;
        room.members.put(alice.id, ServerData.HOST);
        room.members.put(bob.id, ServerData.HOST);
        PushTestSupport.login(alice.id);

        // another app shares a text: the app takes it and starts over from the splash screen
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello from outside");
        // Resolving through the package manager checks that the manifest routes plain-text shares
        // to ShareIntentActivity, not just that the class can be built.
        ResolveInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        assertEquals(ShareIntentActivity.class.getName(), receiver.activityInfo.name);
        // Only create() is run, because the intake has already started the splash screen by then
        // and the next started activity can be read straight away.
        ShareIntentActivity intake = Robolectric.buildActivity(ShareIntentActivity.class, send).create().get();
        Intent start = shadowOf(intake).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        // The default is false, so this passes only if the extra was put and set to true.
        assertTrue(start.getBooleanExtra("from_share", false));

        // after the login the main tab opens the share screen (scene SHARE) with its logic
        MainTabLogic tabs = new MainTabLogic();
        tabs.listState = new StartupDataLoader();
        tabs.listState.friendUsers.add(UserData.fromJSON(bob.toJson(false)));
        // The share screen's lists come from this logic: the other user as a friend, and the room
        // as seen from the logged-in user's side.
        tabs.rooms.add(RoomData.fromJSON(room.toJson(alice)));
        Intent open = new Intent().setClassName(RuntimeEnvironment.getApplication(), ShareActivity.class.getName())
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(tabs));
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, open).setup();
        ShareActivity screen = controller.get();
        assertEquals("hello from outside", screen.shareText.toString());
        // The share must leave no pending subtitle on the application object.
        assertEquals(null, ((BaseApplication) screen.getApplication()).pendingSubtitle);

        // the private room is on the chats page: tick it and post
        screen.viewPager.setCurrentItem(1);
        // The chats page is index 1 of the pager, and the fragment is fetched through the adapter
        // for that pager position.
        ChatRoomListFragment chats = (ChatRoomListFragment) screen.tabAdapter.getFragment(screen.viewPager, 1);
        ListView list = chats.roomListView;
        // The room list fills in later, so the test waits until the adapter exists and lists
        // exactly one room, the private one.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Clicking row 0 with its own row view is what ticks the room before posting.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screen.findViewById(R.id.post_button).performClick();

        // Scans every push the server has sent until one goes to the other member, for this room,
        // with the shared text. The sender is never the target, so a push to them would not count.
        await(() -> {
            for (ServerData.Outgoing push : data.outgoing("push")) {
                JSONObject p = push.data;
                if (p.optLong("target_user_id") == bob.id && p.optLong("room_id") == room.id
                        && p.optString("post_content").equals("hello from outside")) {
                    return true;
                }
            }
            return false;
        });
        // Both must hold: the room is recorded as sent, and the completion dialog exists, so the
        // dialog's button can be pressed safely.
        await(() -> screen.shareLogic.sentRoomIds.contains(room.id) && screen.dialog != null);

        // everything was sent: OK on the completion dialog closes the screen
        screen.dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(screen.isFinishing());
        // The controller is run through pause, stop and destroy so the screen does not stay alive
        // after the test.
        controller.pause().stop().destroy();
    }
}
