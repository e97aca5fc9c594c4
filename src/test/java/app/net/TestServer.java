/*
 * Shared helpers for tests that talk to the AppServer replacement. get() starts one server lazily
 * and publishes its URL, and every other helper goes through it. useEngineServer rewrites the
 * server's list data, then restarts the app's ServerListManager polling until its list holds just
 * that name. The datagram helpers build and read the engine's 44-byte header over plain UDP
 * sockets. postRaw and post turn the app's asynchronous AsyncPostRequest into blocking calls by
 * waiting on a latch.
 */
package app.net;

import app.welvorix.callback.ServerListManager;

import appserver.AppServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One server replacement per class loader, and a blocking call through the app's own
 * AsyncPostRequest. get() must run before anything reads ApiEndpoints, which takes the server's
 * address from app.server.url once, when it is loaded.
 */
public final class TestServer {
	/**
	 * Guarded by the synchronized get(), so concurrent callers start only one server.
	 */
	private static AppServer server;

	private TestServer() {
	}

	public static synchronized AppServer get() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port. url() then carries the chosen one.
			server = AppServer.start(0);
			// The property is set only after the server is running, so it always names a live
			// server.
			System.setProperty("app.server.url", server.url());
		}
		return server;
	}

	/** The app's ServerListManager holds the replacement's own engine server (EngineServer) alone. */
	public static void useEngineServer() throws Exception {
		useEngineServer(get().engineServer.name());
	}

	/**
	 * The replacement's server lists name only this engine server ("host:port"), and the app's
	 * ServerListManager has fetched them anew (polling restarted), so no earlier answer of its
	 * polling can put another server in the list.
	 */
	public static void useEngineServer(String name) throws Exception {
		AppServer s = get();
		// The data is locked because the server reads it while answering requests.
		synchronized (s.data) {
			s.data.servers = new JSONArray().put(name);
			s.data.altServers = new JSONArray().put(name);
		}
		ServerListManager list = ServerListManager.getInstance();
		long end = System.currentTimeMillis() + 15000;
		// The loop ends only when the list has exactly one entry equal to name. Starting next at 0
		// forces a restart on the first pass, and each pass sleeps 20 ms.
		for (long next = 0; !(list.allServers.size() == 1 && name.equals(list.allServers.get(0))); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("server list not fetched");
			if (System.currentTimeMillis() > next) {
				// fetched anew every 3 s while an answer of the earlier list may still come in
				list.shutdown();
				list.startPolling();
				// The next restart is allowed 3 s later, giving the fresh poll time to answer.
				next = System.currentTimeMillis() + 3000;
			}
		}
	}

	/** Kinds of the engine's datagrams (stubs/native/main.c) that the tests' members send. */
	public static final int QUERY = 14, TEXT = 32;

	/**
	 * Sends one datagram from a member's engine (a plain UDP socket) to the replacement's engine
	 * server: the engine's header for the member and network, and a text as its payload.
	 */
	public static void sendToEngineServer(DatagramSocket member, int kind, long sender, long network, String text) throws Exception {
		byte[] payload = text.getBytes("UTF-8");
		// The payload is a 4-byte big-endian length followed by the text. For "hi" that is 00 00
		// 00 02 then two bytes, six in all. Flags and target are both 0.
		sendToEngineServer(member, kind, 0, sender, network, 0L, ByteBuffer.allocate(4 + payload.length).putInt(payload.length).put(payload).array());
	}

	/** The same with the header's flags (1: a response) and target (0: the network's members), and the kind's fields as payload. */
	public static void sendToEngineServer(DatagramSocket member, int kind, int flags, long sender, long network, long target, byte[] payload) throws Exception {
		// The header layout is a 4-byte int, kind at byte 4, 1 at byte 5, flags at byte 6, 1 at
		// byte 7, network at 8, sender at 16, target at 24, a zero long at 32 and the payload
		// length at 40. That makes 44 bytes before the payload.
		ByteBuffer datagram = ByteBuffer.allocate(44 + payload.length).putInt(0x57565831).put((byte) kind).put((byte) 1)
				.put((byte) flags).put((byte) 1).putLong(network).putLong(sender).putLong(target).putLong(0).putInt(payload.length)
				.put(payload);
		String[] engineServer = get().engineServer.name().split(":");
		// Capacity is exactly header plus payload, so the whole array is sent.
		member.send(new DatagramPacket(datagram.array(), datagram.capacity(), InetAddress.getByName(engineServer[0]),
				Integer.parseInt(engineServer[1])));
	}

	/** Receives datagrams at a member's socket until one of this kind comes (10 s at most between two). */
	public static void receiveFromEngineServer(DatagramSocket member, int kind) throws Exception {
		byte[] buf = new byte[65536];
		member.setSoTimeout(10000);
		// buf starts zeroed, so at least one datagram is read for any non-zero kind. setLength
		// restores the full buffer, because receive shrinks the packet's length to each datagram.
		// A 10 s gap raises SocketTimeoutException.
		for (DatagramPacket in = new DatagramPacket(buf, buf.length); (buf[4] & 0xff) != kind; in.setLength(buf.length)) {
			member.receive(in);
		}
	}

	/**
	 * A member's engine: a plain UDP socket on this machine that keeps every datagram relayed to it
	 * in datagrams (lock it to read) until it is closed.
	 */
	public static DatagramSocket recordingMember(final List<byte[]> datagrams) throws Exception {
		// Bound to loopback on a system-chosen port.
		final DatagramSocket member = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The thread ends only when receive throws, which happens when the test closes the socket.
		new Thread(() -> {
			byte[] buf = new byte[65536];
			try {
				while (true) {
					DatagramPacket in = new DatagramPacket(buf, buf.length);
					member.receive(in);
					synchronized (datagrams) {
						// buf is reused for every receive, so each datagram is copied at its own
						// length.
						datagrams.add(Arrays.copyOf(buf, in.getLength()));
					}
				}
			} catch (Exception closed) {
				// the test is over
			}
		}).start();
		return member;
	}

	/** Whether a recorded datagram of this kind (byte 4 of the engine's header) for the network carries text. */
	public static boolean received(List<byte[]> datagrams, int kind, long network, String text) {
		synchronized (datagrams) {
			for (byte[] d : datagrams) {
				// The network is read at offset 8, matching the header written above. The text
				// search runs over the whole datagram decoded as UTF-8, header bytes included.
				if (d.length >= 44 && (d[4] & 0xff) == kind && ByteBuffer.wrap(d, 8, 8).getLong() == network
						&& new String(d, StandardCharsets.UTF_8).contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Posts through AsyncPostRequest and returns the body the ResultCallback got (null on failure). */
	public static String postRaw(ImageRequest endpoint, String json) throws Exception {
		// A one-element array lets the anonymous callback hand the body back to this thread.
		final String[] body = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		new AsyncPostRequest(new ResultCallback() {
			@Override
			public void onSuccess(String text) {
				body[0] = text;
				done.countDown();
			}

			@Override
			public void onFailure(Exception e) {
				// Failure releases the latch without setting the body, so the caller gets null.
				done.countDown();
			}
		}).execute(endpoint, json);
		// Waits at most 10 s. If neither callback runs by then, it throws instead of returning
		// null.
		if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("no answer from " + endpoint);
		return body[0];
	}

	/** The JSON envelope, URL-decoded as the app's callbacks decode it. */
	public static JSONObject post(ImageRequest endpoint, JSONObject json) throws Exception {
		// The body is URL-decoded before JSON parsing, as the app's callbacks do.
		return new JSONObject(URLDecoder.decode(postRaw(endpoint, json.toString()), "UTF-8"));
	}

	public static String md5(String text) throws Exception {
		StringBuilder b = new StringBuilder();
		// Writes two lowercase hex digits per digest byte, so the result is always 32 characters.
		for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) b.append(String.format("%02x", x));
		return b.toString();
	}
}
