/*
 * Starts two engines through PlatformWrapper against the replacement's engine server and logs both
 * in. It creates a network on the first engine, whose id arrives through LinkcastLogic's listener.
 * The second engine enters, and the test polls both peer counts until each sees the other. The
 * second engine then leaves, and the first must drop it. Stopping both engines must end their UDP
 * send threads and release their handles.
 */
package app.welvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.net.TestServer;

import com.veldevo.welvorix.android.PlatformWrapper;

import core.net.LinkcastLogic;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J113: two engines (native stand-in behind PlatformWrapper) meet on a network through the server
 * replacement's engine server; every datagram goes through UdpTransmission and
 * DatagramUDPSocketWrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class WelvorixEngineTest {

    /**
     * Polls every 20 ms for up to 5 s and returns false on timeout so the assertion reports it.
     */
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

    /** Send threads alive that are not in {@code before} (rooms of other tests may keep theirs). */
    private static boolean udpThreadsAlive(java.util.Set<Thread> before) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by name and by absence from the snapshot, so send threads of
            // other tests' rooms are ignored.
            if (t.isAlive() && t.getName().equals("UDPTransmission_sendThread") && !before.contains(t)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void enginesJoinANetworkSeeEachOtherAndLeave() throws Exception {
        // The snapshot is taken before any engine exists, so every send thread missing from it
        // belongs to this test's engines.
        java.util.Set<Thread> before = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        PlatformWrapper engine = new PlatformWrapper();
        String server = TestServer.get().engineServer.name();
        long a = engine.createWelvorix(server, "", "101", 0, "", 0);
        long b = engine.createWelvorix(server, "", "202", 0, "", 0);
        // A zero handle would mean the engine was not created.
        assertNotEquals(0L, a);
        assertNotEquals(0L, b);
        engine.startWelvorix(a);
        engine.startWelvorix(b);
        // A positive port shows each engine bound its UDP socket after starting.
        assertTrue(engine.getUdpPortWelvorix(a) > 0 && engine.getUdpPortWelvorix(b) > 0);
        engine.loginWelvorix(a);
        engine.loginWelvorix(b);

        // CreateNetworkTask on a's scheduler reports the new network to LinkcastLogic
        LinkcastLogic link = LinkcastLogic.getInstance();
        CountDownLatch created = new CountDownLatch(1);
        AtomicLong networkId = new AtomicLong();
        // The listener is installed before createNetworkWelvorix so the report cannot arrive
        // unheard.
        link.networkCreatedListener = id -> {
            networkId.set(id);
            created.countDown();
        };
        engine.createNetworkWelvorix(a, "room", false);
        assertTrue(created.await(5, TimeUnit.SECONDS));
        long net = networkId.get();
        assertTrue(link.networks.containsKey(net));

        // b enters: its announcement and query reach a, a's answer reaches b
        engine.enterNetworkWelvorix(b, net, false, false, false);
        // Both counts must reach 1 together. That needs b's datagrams to reach a and a's answer to
        // reach b.
        assertTrue(waitUntil(() -> engine.getPeersNumWelvorix(a, net, (byte) 1) == 1
                && engine.getPeersNumWelvorix(b, net, (byte) 1) == 1));

        // b leaves: a drops it when b's exit datagram has been processed
        engine.exitNetworkWelvorix(b, net);
        assertTrue(waitUntil(() -> engine.getPeersNumWelvorix(a, net, (byte) 1) == 0));

        engine.stopWelvorix(a);
        engine.stopWelvorix(b);
        // Send threads end asynchronously after stop, so their end is awaited before the checks.
        assertTrue(waitUntil(() -> !udpThreadsAlive(before)));
        // the handles are released with the engines
        assertEquals(0, engine.getUdpPortWelvorix(a));
        assertFalse(udpThreadsAlive(before));
    }
}
