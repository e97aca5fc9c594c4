/*
 * Tests ServerListManager against list data set directly on the server replacement. The first test
 * polls with its own manager and checks that the server list becomes allNames and the alternate
 * list becomes allServers. It then checks that each entry is taken once before any repeats. The
 * second test connects the shared WelvorixLogic, moves the list to another name for the same
 * engine server and expects the next connect to use that name.
 */
package app.welvorix.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.net.TestServer;

import appserver.AppServer;

import com.veldevo.welvorix.android.PlatformWrapper;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J115: the polling fetches the engine-server list and the server-name list from the app's server;
 * each server is handed out once before any is handed out again, so a failed one is followed by
 * another; a link to a server the list drops moves to one it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListManagerTest {

    @After
    public void seedLists() throws Exception {
        WelvorixLogic.getInstance().clearSession();
        AppServer server = TestServer.get();
        synchronized (server.data) {
            server.data.servers = new JSONArray().put(server.engineServer.name());
            server.data.altServers = new JSONArray().put(server.engineServer.name());
        }
    }

    @Test
    public void pollingFetchesBothListsAndEachServerIsTriedOnceInTurn() throws Exception {
        AppServer server = TestServer.get();
        synchronized (server.data) {
            // Two names for servers and three for altServers. The assertions below show where each
            // list lands.
            server.data.servers = new JSONArray().put("127.0.0.1:30011").put("127.0.0.1:30013");
            server.data.altServers = new JSONArray().put("127.0.0.1:30012").put("127.0.0.1:30014").put("127.0.0.1:30016");
        }
        // a manager of its own: the app's links of other tests take from the shared one
        ServerListManager list = new ServerListManager();
        list.startPolling();
        long end = System.currentTimeMillis() + 5000;
        // Polls up to 5 s until both sizes match. The equality checks after the loop report a
        // failure.
        while ((list.allServers.size() != 3 || list.allNames.size() != 2) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.1:30011", "127.0.0.1:30013")), new HashSet<>(list.allNames));
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.1:30012", "127.0.0.1:30014", "127.0.0.1:30016")), new HashSet<>(list.allServers));

        HashSet<String> taken = new HashSet<>();
        // Three takes from three servers must hit each once.
        for (int i = 0; i < 3; i++) {
            taken.add(list.takeServer());
        }
        assertEquals(new HashSet<>(list.allServers), taken);
        // The fourth take starts a new round over the same list.
        assertTrue(list.allServers.contains(list.takeServer()));
        assertEquals(new HashSet<>(list.allNames), new HashSet<>(Arrays.asList(list.takeServerName(), list.takeServerName())));
        list.shutdown();
    }

    /** The engine server under two names: the second stands for another server. */
    @Test
    public void aLinkToADroppedServerMovesToAListedOne() throws Exception {
        new PlatformWrapper();
        TestServer.useEngineServer();
        WelvorixLogic link = WelvorixLogic.getInstance();
        link.connect("127.0.0.1", "606");
        // The link starts on the host it was given.
        assertEquals("127.0.0.1", WelvorixLogic.serverHost);

        // the next poll lists only the second server
        String moved = TestServer.get().engineServer.name().replace("127.0.0.1", "localhost");
        TestServer.useEngineServer(moved);
        long end = System.currentTimeMillis() + 5000;
        // an answer of the earlier polling may still come in and list the first server again
        while (!(link.reconnectRequested.get() && ServerListManager.getInstance().allServers.equals(Arrays.asList(moved)))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // the next screen's connect
        link.connect("127.0.0.1", "606");

        // The second connect took the listed server's host instead of the one passed in.
        assertEquals("localhost", WelvorixLogic.serverHost);
    }
}
