package app.welvorix.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.model.ResetListener;
import app.net.TestServer;

import com.veldevo.welvorix.android.PlatformWrapper;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J113 through the facade: the link is opened for a user against the server from the server list,
 * a room network is created, left and entered again, and the link is closed (native stand-in
 * behind PlatformWrapper, server socket on this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class WelvorixLogicTest {

    private DatagramSocket server;

    @Before
    public void setUp() throws Exception {
        server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        new PlatformWrapper();
        TestServer.useEngineServer(server.getLocalPort());
    }

    @After
    public void tearDown() {
        WelvorixLogic.getInstance().clearSession();
        ServerListManager.getInstance().allServers.clear();
        ServerListManager.getInstance().availableServers.clear();
        server.close();
    }

    private static boolean waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void roomNetworkIsCreatedLeftAndEnteredAgain() throws Exception {
        final WelvorixLogic logic = WelvorixLogic.getInstance();
        logic.connect("127.0.0.1", "303");
        assertNotEquals(0L, logic.welvorixHandle);
        assertEquals(server.getLocalPort(), logic.serverPort);
        assertTrue(waitUntil(() -> logic.isReady));

        final CountDownLatch created = new CountDownLatch(1);
        final AtomicLong networkId = new AtomicLong();
        logic.requestNetId("room", new ResetListener() {
            @Override
            public void onReset() {
            }

            @Override
            public void onTime(long id) {
                networkId.set(id);
                created.countDown();
            }
        });
        assertTrue(created.await(5, TimeUnit.SECONDS));
        long net = networkId.get();
        assertFalse(logic.isIgnoredNetwork(net));

        logic.leaveRoom(false, net, 0L);
        assertTrue(logic.isIgnoredNetwork(net));
        logic.openRoom(net, true, false);
        assertFalse(logic.isIgnoredNetwork(net));

        logic.close();
        assertEquals(0L, logic.welvorixHandle);
        assertFalse(logic.isReady);
        assertTrue(logic.isIgnoredNetwork(net));
    }

    @Test
    public void connectKeepsTheLinkForTheSameUserAndReopensItForAnother() throws Exception {
        WelvorixLogic logic = WelvorixLogic.getInstance();
        logic.connect("127.0.0.1", "404");
        long first = logic.welvorixHandle;
        assertNotEquals(0L, first);
        logic.connect("127.0.0.1", "404");
        assertEquals(first, logic.welvorixHandle);
        logic.connect("127.0.0.1", "505");
        assertNotEquals(0L, logic.welvorixHandle);
        assertNotEquals(first, logic.welvorixHandle);
        assertEquals("505", logic.peerId);
    }
}
