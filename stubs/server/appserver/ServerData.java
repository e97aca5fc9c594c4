/*
 * Stand-in for the app's server (part of the replacement in stubs/server): the server's state.
 * Users with login IDs and passwords, devices, friends and requests, blocks, rooms with members and
 * tags, one-time IDs, stamps and coins, purchases, news, FAQ, texts and pages, version and
 * maintenance settings, images, reports and the pushes the server would send. Everything lives in
 * memory; the catalogue data (news, FAQ, texts, stamps, products ...) is read from a seed JSON.
 */
package appserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the whole state in plain collections and hands it to callers through public fields. The
 * constructor copies the seed's sections and its optional users, then raises nextUserId past the
 * highest seeded id, so newUser does not reuse a seeded id. newUser and newRoom count their ids
 * upward and draw the SQLite password and the room code from the shared SecureRandom. Lookups by
 * login ID, phone, id text or user pair are linear scans, and a private room is one with openness
 * 2 named "a,b". push delivers nothing: it writes target_user_id into the caller's own object and
 * appends it to outgoing, and outgoing(channel) reads it back by filtering on the channel.
 * Room.toJson adds, for a viewer, their position (99 when they are not a member), the join time in
 * seconds, and a notify flag. That flag comes from negativeRooms when allNotification is on and
 * from activeRooms when it is off.
 */
public class ServerData {

	// room positions, as the app's SettingRoomLogic.CLIENT_TYPE numbers them
	public static final int GUEST = 0;
	public static final int HOST = 1;
	public static final int BEAST = 2;
	public static final int INVITED = 5;

	public static class User {
		public long id;
		public String loginId = "";
		public String password = "";      // md5 hex of the password, as the app sends it
		public String phone = "";         // the app sends the number hashed; kept as it comes
		public String name = "";
		public String selfIntro = "";
		public String iconPath = "";
		public boolean hidden;
		public long coin;
		public boolean notification = true;
		public String uuid = "";
		public String regId = "";
		public String voipToken = "";
		public boolean adhoc;
		public String sqlitePass;
		public final Set<Long> friends = new LinkedHashSet<>();
		public final Set<Long> requestsFrom = new LinkedHashSet<>();   // users who asked to be my friend
		public final Set<Long> unRequested = new LinkedHashSet<>();    // requests withdrawn since the last list
		public final Set<Long> blocks = new LinkedHashSet<>();
		public boolean allNotification = true;
		public final Set<Long> activeRooms = new LinkedHashSet<>();
		public final Set<Long> negativeRooms = new LinkedHashSet<>();
		public final Map<Integer, int[]> sounds = new HashMap<>();        // type -> {sound, vibration}
		public final Map<Long, JSONObject> delayReceive = new HashMap<>(); // room -> schedule
		public final Set<Long> stamps = new LinkedHashSet<>();
		public String inviteCode;
		public final Set<Long> invited = new LinkedHashSet<>();        // users who joined by my invite code

		public JSONObject toJson(boolean withCoin) {
			JSONObject o = new JSONObject();
			try {
				o.put("id", id);
				o.put("name", name);
				o.put("selfIntro", selfIntro);
				o.put("hidden", hidden);
				o.put("phoneNumber", phone);
				o.put("icon_path", iconPath);
				o.put("notification", notification);
				if (withCoin) o.put("coin", coin);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			return o;
		}
	}

	public static class Room {
		public long id;
		public String idText = "";
		public String name = "";
		public String gist = " ";
		public int openness;
		public int capacity;
		public boolean hero, highQuality, denialGuest, polite, disabled;
		public String greeting = "", hint = "";
		public final List<String> tags = new ArrayList<>();
		public boolean ngEnable;
		public String ngWords = "";
		public String iconPath = "", curtainPath = "";
		public String roomCode = "";
		public String locale = "";
		public final Map<Long, Integer> members = new LinkedHashMap<>();  // user -> position
		public final Map<Long, Long> joinedAt = new HashMap<>();
		public int postId;
		public long postAt, castAt;
		public int totalVisitors;
		public int popularity;

		public int count(int position) {
			int n = 0;
			for (int p : members.values()) if (p == position) n++;
			return n;
		}

		public JSONObject toJson(User viewer) {
			JSONObject o = new JSONObject();
			try {
				o.put("id", id);
				o.put("id_text", idText);
				o.put("name", name);
				o.put("gist", gist);
				o.put("openness", openness);
				o.put("num_client", count(HOST) + count(GUEST));
				o.put("total_visitors", totalVisitors);
				o.put("capacity", capacity);
				o.put("post_id", postId);
				o.put("post_at", postAt);
				o.put("cast_at", castAt);
				o.put("denial_guest", denialGuest);
				o.put("high_quality", highQuality);
				o.put("tags", new JSONArray(tags));
				o.put("heroMode", hero);
				o.put("polite", polite);
				o.put("greeting", greeting);
				o.put("hint", hint);
				o.put("icon_path", iconPath);
				o.put("curtain_path", curtainPath);
				o.put("room_code", roomCode);
				o.put("ng_word", ngEnable);
				if (viewer != null) {
					Integer position = members.get(viewer.id);
					o.put("position", position == null ? 99 : position);
					Long joined = joinedAt.get(viewer.id);
					o.put("join_at", joined == null ? 0 : (int) (joined / 1000));
					boolean notify = viewer.allNotification ? !viewer.negativeRooms.contains(id) : viewer.activeRooms.contains(id);
					o.put("notify_enabled", notify ? 1 : 0);
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			return o;
		}
	}

	public static class OneTimeId {
		public String code;
		public long userId;
		public int type;
		public long expiration;
	}

	public static class Purchase {
		public String orderData;     // the signed purchase data Google Play hands to the app
		public long userId;
		public String productId;
		public boolean verified;
		public boolean credited;
	}

	public static class Report {
		public long id;
		public long userId;
		public long reportedUser = -1;
		public long reportedRoom = -1;
		public int type;
		public long murphyId = -1;
		public long at;
		public final List<JSONObject> posts = new ArrayList<>();
		public final List<JSONObject> imageChecks = new ArrayList<>();
	}

	/** A message the server hands to the push service (FCM) or to the SMS / voice gateway. */
	public static class Outgoing {
		public final String channel;  // "push", "sms", "voice"
		public final String to;
		public final JSONObject data;
		public final long at = System.currentTimeMillis();

		public Outgoing(String channel, String to, JSONObject data) {
			this.channel = channel;
			this.to = to;
			this.data = data;
		}
	}

	public static class SmsSession {
		public String token;
		public String number;
		public String code;
	}

	public final SecureRandom random = new SecureRandom();
	public final Map<Long, User> users = new LinkedHashMap<>();
	public final Map<Long, Room> rooms = new LinkedHashMap<>();
	public final Map<Long, JSONObject> stamps = new LinkedHashMap<>();
	public final Map<Long, List<JSONObject>> presents = new HashMap<>();   // receiver -> presented stamps
	public final List<JSONObject> products = new ArrayList<>();
	public final Map<String, Purchase> purchases = new HashMap<>();
	public final Map<String, OneTimeId> oneTimeIds = new HashMap<>();
	public final Map<String, SmsSession> smsSessions = new HashMap<>();
	public final Map<String, byte[]> images = new HashMap<>();
	public final Map<String, String> shortUrls = new HashMap<>();
	public final Map<String, Long> coopTokens = new HashMap<>();
	public final Set<String> coopPackages = new LinkedHashSet<>();
	public final List<Report> reports = new ArrayList<>();
	public final List<Outgoing> outgoing = new ArrayList<>();
	public final Map<String, byte[]> exceptionLogs = new LinkedHashMap<>();
	public final Set<Long> deletedUsers = new LinkedHashSet<>();
	public final Map<String, JSONObject> calls = new HashMap<>();
	public JSONObject config = new JSONObject();   // version, maintenance, image_encrypt, ...
	public JSONArray news = new JSONArray();
	public JSONArray faq = new JSONArray();
	public JSONObject texts = new JSONObject();
	public JSONObject pages = new JSONObject();
	public JSONArray servers = new JSONArray();
	public JSONArray altServers = new JSONArray();
	public JSONObject roomTagCatalog = new JSONObject();
	public JSONObject nearLocales = new JSONObject();
	public long nextUserId = 1000;
	public long nextRoomId = 5000;
	public long nextReportId = 1;

	public ServerData(JSONObject seed) throws JSONException {
		config = seed.getJSONObject("config");
		news = seed.getJSONArray("news");
		faq = seed.getJSONArray("faq");
		texts = seed.getJSONObject("texts");
		pages = seed.getJSONObject("pages");
		roomTagCatalog = seed.getJSONObject("room_tags");
		nearLocales = seed.getJSONObject("near_locales");
		JSONArray stampArray = seed.getJSONArray("stamps");
		for (int i = 0; i < stampArray.length(); i++) {
			JSONObject s = stampArray.getJSONObject(i);
			stamps.put(s.getLong("id"), s);
		}
		JSONArray productArray = seed.getJSONArray("products");
		for (int i = 0; i < productArray.length(); i++) products.add(productArray.getJSONObject(i));
		JSONArray packages = seed.getJSONArray("coop_packages");
		for (int i = 0; i < packages.length(); i++) coopPackages.add(packages.getString(i));
		JSONArray seedUsers = seed.optJSONArray("users");
		if (seedUsers != null) {
			for (int i = 0; i < seedUsers.length(); i++) {
				JSONObject u = seedUsers.getJSONObject(i);
				User user = new User();
				user.id = u.getLong("id");
				user.loginId = u.optString("login_id");
				user.name = u.optString("name");
				user.selfIntro = u.optString("self_intro");
				users.put(user.id, user);
				nextUserId = Math.max(nextUserId, user.id + 1);
			}
		}
	}

	public String randomCode(String alphabet, int length) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return b.toString();
	}

	public User newUser() {
		User u = new User();
		u.id = nextUserId++;
		u.sqlitePass = randomCode("0123456789abcdef", 32);
		users.put(u.id, u);
		return u;
	}

	public User byLoginId(String loginId) {
		if (loginId == null || loginId.isEmpty()) return null;
		for (User u : users.values()) if (loginId.equals(u.loginId)) return u;
		return null;
	}

	public User byPhone(String phone) {
		if (phone == null || phone.isEmpty()) return null;
		for (User u : users.values()) if (phone.equals(u.phone)) return u;
		return null;
	}

	public Room newRoom() {
		Room r = new Room();
		r.id = nextRoomId++;
		r.idText = String.valueOf(r.id);
		r.roomCode = randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 10);
		rooms.put(r.id, r);
		return r;
	}

	public Room byIdText(String idText) {
		for (Room r : rooms.values()) if (r.idText.equals(idText)) return r;
		return null;
	}

	/** The private (1:1) room of two users, or null. Its name is "a,b" in either order. */
	public Room privateRoom(long a, long b) {
		for (Room r : rooms.values()) {
			if (r.openness == 2 && (r.name.equals(a + "," + b) || r.name.equals(b + "," + a))) return r;
		}
		return null;
	}

	public void push(long to, JSONObject data) {
		User u = users.get(to);
		outgoing.add(new Outgoing("push", u != null ? u.regId : "", withTarget(data, to)));
	}

	private static JSONObject withTarget(JSONObject data, long to) {
		try {
			data.put("target_user_id", to);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return data;
	}

	public synchronized List<Outgoing> outgoing(String channel) {
		List<Outgoing> list = new ArrayList<>();
		for (Outgoing o : outgoing) if (o.channel.equals(channel)) list.add(o);
		return list;
	}
}
