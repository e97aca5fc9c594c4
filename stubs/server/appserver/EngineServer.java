/*
 * Stand-in for the P2P engine's server (part of the replacement in stubs/server): the UDP relay that
 * the server lists name. The engines (stubs/native) send it every datagram. It learns each sender's
 * address from what it receives, keeps which engines are in which network, and passes each datagram
 * on to the engine its header targets, or else to the other members of the network its header
 * names. It answers only what is addressed to itself: the server poll and the TSD keep-alive get a
 * response of their kind, a relay handshake a relay ack once the peer is known here. Nothing is
 * answered on a peer's behalf. The datagram is the engine's (stubs/native/main.c): "WVX1", kind,
 * network type, flags, priority, network id, sender, target, query id, payload length
 * (big-endian), then the payload.
 */
package appserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EngineServer {
	private static final int MAGIC = 0x57565831;   // "WVX1"
	private static final int HEADER = 44, RESPONSE = 1;
	// kinds of the engine's datagrams that concern the server
	private static final int EXIT = 3, SERVER_POLL = 5, TSD_POLL = 7, RELAY_HANDSHAKE = 11, RELAY_ACK = 12;

	private final DatagramSocket socket;
	private final Thread thread = new Thread(this::run, "EngineServer");
	private final Map<Long, SocketAddress> engines = new HashMap<>();
	private final Map<Long, Set<Long>> members = new HashMap<>();

	/** Binds 127.0.0.1 at the port given (the app server's, where the app goes without a list), or at a free one. */
	EngineServer(int port) throws SocketException {
		DatagramSocket bound;
		try {
			bound = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		} catch (SocketException taken) {
			bound = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		}
		socket = bound;
		thread.setDaemon(true);
	}

	/** "host:port" as the server lists name it. */
	public String name() {
		return "127.0.0.1:" + socket.getLocalPort();
	}

	void start() {
		thread.start();
	}

	void stop() {
		socket.close();
	}

	private void run() {
		byte[] buffer = new byte[65536];
		DatagramPacket in = new DatagramPacket(buffer, buffer.length);
		while (!socket.isClosed()) {
			try {
				in.setLength(buffer.length);
				socket.receive(in);
				relay(ByteBuffer.wrap(buffer, 0, in.getLength()), in.getLength(), in.getSocketAddress());
			} catch (IOException e) {
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	/** One datagram from an engine: where it came from is learnt, then it is answered or passed on. */
	private void relay(ByteBuffer d, int length, SocketAddress from) throws IOException {
		if (length < HEADER || d.getInt(0) != MAGIC) return;
		int kind = d.get(4) & 0xff;
		long network = d.getLong(8), sender = d.getLong(16), target = d.getLong(24);
		engines.put(sender, from);
		if (network != 0) {
			Set<Long> in = members.computeIfAbsent(network, k -> new HashSet<>());
			if (kind == EXIT) in.remove(sender);
			else in.add(sender);
		}
		if ((kind == SERVER_POLL || kind == TSD_POLL) && (d.get(6) & RESPONSE) == 0) {
			answer(d, kind, RESPONSE, sender, from);
		} else if (kind == RELAY_HANDSHAKE) {
			if (engines.containsKey(target)) answer(d, RELAY_ACK, 0, sender, from);
		} else if (target != 0) {
			send(d, length, engines.get(target));
		} else if (network != 0) {
			for (long member : members.get(network)) {
				if (member != sender) send(d, length, engines.get(member));
			}
		}
	}

	private void send(ByteBuffer d, int length, SocketAddress to) throws IOException {
		if (to != null) socket.send(new DatagramPacket(d.array(), length, to));
	}

	/** The server's own datagram (sender 0, no payload) to the engine that asked, with the query id it gave. */
	private void answer(ByteBuffer d, int kind, int flags, long to, SocketAddress at) throws IOException {
		ByteBuffer a = ByteBuffer.allocate(HEADER).putInt(MAGIC).put((byte) kind).put(d.get(5)).put((byte) flags).put(d.get(7))
				.putLong(d.getLong(8)).putLong(0).putLong(to).putLong(d.getLong(32)).putInt(0);
		socket.send(new DatagramPacket(a.array(), HEADER, at));
	}
}
