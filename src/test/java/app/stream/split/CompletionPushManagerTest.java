/*
 * Registers three users and a room on the server replacement, then makes the first user the
 * logged-in host. It asks CompletionPushManager twice to wake room members for an image post.
 * Pushes are counted from the server's recorded outgoing "push" messages. The second call names
 * both the peer already woken and a new one, and only the new one may get another push.
 */
package app.stream.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.TestServer;

import appserver.AppServer;
import appserver.ServerData;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J108: the server is asked to wake the peers that still lack a post, each peer at most once in five minutes. */
@RunWith(RobolectricTestRunner.class)
public class CompletionPushManagerTest {

    @BeforeClass
    public static void server() throws Exception {
        // Starts the server before anything in this class reads ApiEndpoints, which fixes its
        // address on load.
        TestServer.get();
    }

    private static long register(String loginId) throws Exception {
        JSONObject reply = TestServer.post(ApiEndpoints.LOGIN_ID_AUTH, new JSONObject().put("login_id", loginId)
                .put("password", TestServer.md5("pw")).put("phone_number", "h:" + loginId).put("uuid", loginId));
        // The account's id comes from the reply's data object.
        return UserData.fromJSON(reply.getJSONObject("data")).getId();
    }

    /** Wake-ups for an image post (type 4) that the server handed to the push service for the user. */
    private static int pushesTo(AppServer server, long userId) {
        int n = 0;
        // Locked because the server adds outgoing messages while answering requests.
        synchronized (server.data) {
            for (ServerData.Outgoing push : server.data.outgoing("push")) {
                if (push.data.optLong("target_user_id") == userId && push.data.optInt("post_type") == 4) n++;
            }
        }
        return n;
    }

    private static void awaitPushTo(AppServer server, long userId) throws InterruptedException {
        // Waits up to 400 rounds of 25 ms, about 10 s. The main looper is idled each round so work
        // posted to it can run.
        for (int i = 0; i < 400 && pushesTo(server, userId) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(pushesTo(server, userId) > 0);
    }

    @Test
    public void peersAreWokenOnceInFiveMinutes() throws Exception {
        AppServer server = TestServer.get();
        long amy = register("amy108"), bob = register("bob108"), cai = register("cai108");
        JSONObject created = TestServer.post(ApiEndpoints.SET_ROOM, new JSONObject().put("login_id", "amy108").put("login_password", TestServer.md5("pw"))
                .put("id_text", "108108").put("name", "Photos").put("gist", "").put("openness", 1).put("capacity", 10).put("room_tag", ""));
        long room = RoomData.fromJSON(created.getJSONObject("data")).getId();
        TestServer.post(ApiEndpoints.SET_ROOM_MEMBERS, new JSONObject().put("room_id", room).put("user_id", amy).put("entrance", 0)
                .put("host_id", "" + amy).put("guest_id", bob + "," + cai).put("beast_id", ""));
        MainUserData.getInstance().setUserId(amy);
        VersionCheckListenerManager.setLogin("amy108", "pw");

        CompletionPushManager.getInstance().sendPush(room, new HashSet<>(Arrays.asList(bob)), 4);
        awaitPushTo(server, bob);
        CompletionPushManager.getInstance().sendPush(room, new HashSet<>(Arrays.asList(bob, cai)), 4);
        // Waiting for cai's push shows the second request was handled before bob's count is read.
        awaitPushTo(server, cai);

        // Bob was named in both calls within five minutes but was woken only once.
        assertEquals(1, pushesTo(server, bob));
    }
}
