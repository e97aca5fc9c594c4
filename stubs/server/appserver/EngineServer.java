/*
 * Stand-in for the P2P engine's server (part of the replacement in stubs/server): the UDP relay that
 * the server lists name. The engines (stubs/native) send it every datagram. It learns each sender's
 * address from what it receives, keeps which engines are in which network, and passes each datagram
 * on to the engine its header targets, or else to the other members of the network its header
 * names. It answers only what is addressed to itself: the server poll and the TSD keep-alive get a
 * response of their kind, a relay handshake a relay ack once the peer is known here; a main network
 * request the networks under its key (a locale) that the public room search walks: those of the
 * server's P2P-limited rooms of that locale that engines are in now; a phone number search the
 * users whose hashed numbers it names. Nothing is answered on a peer's behalf. The datagram is the
 * engine's (stubs/native/main.c): "WVX1", kind, network type, flags, priority, network id, sender,
 * target, query id, payload length (big-endian), then the payload.
 */
package appserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class EngineServer {
	private static final int MAGIC = 0x57565831;   // "WVX1"
	private static final int HEADER = 44, RESPONSE = 1;
	// kinds of the engine's datagrams that concern the server
	private static final int EXIT = 3, SERVER_POLL = 5, TSD_POLL = 7, RELAY_HANDSHAKE = 11, RELAY_ACK = 12, MAIN_NET = 13,
			SEARCH_PHONE = 15;
	private static final int P2P_LIMITED = 3;   // a room's openness, as the app numbers it

	private final DatagramSocket socket;
	private final Thread thread = new Thread(this::run, "EngineServer");
	private final Map<Long, SocketAddress> engines = new HashMap<>();
	private final Map<Long, Set<Long>> members = new HashMap<>();
	private final ServerData data;

	/** Binds 127.0.0.1 at the port given (the app server's, where the app goes without a list), or at a free one. */
	EngineServer(int port, ServerData data) throws SocketException {
		this.data = data;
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
			} catch (IOException | JSONException e) {
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	/** One datagram from an engine: where it came from is learnt, then it is answered or passed on. */
	private void relay(ByteBuffer d, int length, SocketAddress from) throws IOException, JSONException {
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
			answer(d, kind, RESPONSE, sender, from, new byte[0]);
		} else if (kind == RELAY_HANDSHAKE) {
			if (engines.containsKey(target)) answer(d, RELAY_ACK, 0, sender, from, new byte[0]);
		} else if (kind == MAIN_NET) {
			answer(d, kind, RESPONSE, sender, from, mainNetworks(text(d)));
		} else if (kind == SEARCH_PHONE) {
			answer(d, kind, RESPONSE, sender, from, phoneNumberUsers(new JSONArray(text(d)), sender));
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

	/** The server's own datagram (sender 0) to the engine that asked, with the query id it gave. */
	private void answer(ByteBuffer d, int kind, int flags, long to, SocketAddress at, byte[] payload) throws IOException {
		ByteBuffer a = ByteBuffer.allocate(HEADER + payload.length).putInt(MAGIC).put((byte) kind).put(d.get(5)).put((byte) flags)
				.put(d.get(7)).putLong(d.getLong(8)).putLong(0).putLong(to).putLong(d.getLong(32)).putInt(payload.length).put(payload);
		socket.send(new DatagramPacket(a.array(), a.capacity(), at));
	}

	/** The text that a request's payload starts with. */
	private static String text(ByteBuffer d) {
		return new String(d.array(), HEADER + 4, d.getInt(HEADER), StandardCharsets.UTF_8);
	}

	/** The networks under a main network key: those of the P2P-limited rooms of that locale that engines are in now. */
	private byte[] mainNetworks(String key) {
		List<Long> found = new ArrayList<>();
		synchronized (data) {
			for (ServerData.Room room : data.rooms.values()) {
				for (Map.Entry<Long, Set<Long>> network : members.entrySet()) {
					if (room.openness == P2P_LIMITED && key.equals(room.locale) && room.idText.equals(String.valueOf(network.getKey()))
							&& !network.getValue().isEmpty()) found.add(network.getKey());
				}
			}
		}
		ByteBuffer list = ByteBuffer.allocate(4 + 8 * found.size()).putInt(found.size());
		for (long network : found) list.putLong(network);
		return list.array();
	}

	/** The users other than the asking one whose hashed phone numbers are among those given, as the app's user lists carry them. */
	private byte[] phoneNumberUsers(JSONArray numbers, long asking) throws JSONException {
		JSONArray users = new JSONArray();
		synchronized (data) {
			for (ServerData.User user : data.users.values()) {
				for (int i = 0; i < numbers.length(); i++) {
					if (user.id != asking && !user.hidden && numbers.getString(i).equals(user.phone)) users.put(user.toJson(false));
				}
			}
		}
		byte[] text = users.toString().getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text).array();
	}
}
