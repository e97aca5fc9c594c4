package app.welvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.veldevo.welvorix.android.PlatformWrapper;

import core.net.LinkcastLogic;

import java.net.DatagramPacket;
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
 * J113: two engines (native stand-in behind PlatformWrapper) meet on a network through a relay on
 * this machine; every datagram goes through UdpTransmission and DatagramUDPSocketWrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class WelvorixEngineTest {

    private DatagramSocket relay;
    private Thread relayThread;
    private volatile int portA;
    private volatile int portB;

    @Before
    public void startRelay() throws Exception {
        relay = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        relayThread = new Thread(() -> {
            byte[] buf = new byte[65536];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    relay.receive(in);
                    int to = in.getPort() == portA ? portB : portA;
                    if (to > 0) {
                        relay.send(new DatagramPacket(buf, in.getLength(), InetAddress.getByName("127.0.0.1"), to));
                    }
                }
            } catch (Exception closed) {
                // the relay socket was closed
            }
        });
        relayThread.start();
    }

    @After
    public void stopRelay() throws Exception {
        relay.close();
        relayThread.join(2000);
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

    /** Send threads alive that are not in {@code before} (rooms of other tests may keep theirs). */
    private static boolean udpThreadsAlive(java.util.Set<Thread> before) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().equals("UDPTransmission_sendThread") && !before.contains(t)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void enginesJoinANetworkSeeEachOtherAndLeave() throws Exception {
        java.util.Set<Thread> before = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        PlatformWrapper engine = new PlatformWrapper();
        String server = "127.0.0.1:" + relay.getLocalPort();
        long a = engine.createWelvorix(server, "", "101", relay.getLocalPort(), "", 0);
        long b = engine.createWelvorix(server, "", "202", relay.getLocalPort(), "", 0);
        assertNotEquals(0L, a);
        assertNotEquals(0L, b);
        engine.startWelvorix(a);
        engine.startWelvorix(b);
        portA = engine.getUdpPortWelvorix(a);
        portB = engine.getUdpPortWelvorix(b);
        assertTrue(portA > 0 && portB > 0);
        engine.loginWelvorix(a);
        engine.loginWelvorix(b);

        // CreateNetworkTask on a's scheduler reports the new network to LinkcastLogic
        LinkcastLogic link = LinkcastLogic.getInstance();
        CountDownLatch created = new CountDownLatch(1);
        AtomicLong networkId = new AtomicLong();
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
        assertTrue(waitUntil(() -> engine.getPeersNumWelvorix(a, net, (byte) 1) == 1
                && engine.getPeersNumWelvorix(b, net, (byte) 1) == 1));

        // b leaves: a drops it when b's exit datagram has been processed
        engine.exitNetworkWelvorix(b, net);
        assertTrue(waitUntil(() -> engine.getPeersNumWelvorix(a, net, (byte) 1) == 0));

        engine.stopWelvorix(a);
        engine.stopWelvorix(b);
        assertTrue(waitUntil(() -> !udpThreadsAlive(before)));
        // the handles are released with the engines
        assertEquals(0, engine.getUdpPortWelvorix(a));
        assertFalse(udpThreadsAlive(before));
    }
}
