/*
 * Stand-in for the app's server (part of the replacement in stubs/server): rooms. Room lists,
 * creating and editing rooms, members and their positions, tags and NG words, icons and curtains,
 * leaving, deleting and stepping down, public search, visitors and popularity, the per-user
 * notification, delayed-receive and sound settings, new posts (a text holding one of its room's NG
 * words is refused) and the pushes for calls, undelivered posts and bans.
 */
package appserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import appserver.AppServer.Reply;
import appserver.AppServer.Req;
import appserver.ServerData.Room;
import appserver.ServerData.User;

class RoomApi {
	static final int PAGE = 100;
	static final int PUSH_CALL = 33;
	static final int PUSH_ROOM_EXIT = 23;
	static final int PUSH_ROOM_INVITATION = 38;
	static final int NG_WORD = 304;   // a text holding one of its room's NG words; the message names the word

	private final AppServer server;
	private final ServerData data;

	RoomApi(AppServer server) {
		this.server = server;
		this.data = server.data;
	}

	void register() {
		server.route("/room_list", this::roomList);
		server.route("/room_tags", this::roomTags);
		server.route("/room_info", this::roomInfo);
		server.route("/set_room", this::setRoom);
		server.route("/set_room_members", this::setRoomMembers);
		server.route("/set_room_icon", this::setRoomIcon);
		server.route("/room_exit", this::roomExit);
		server.route("/ng_words", this::ngWords);
		server.route("/room_client_list", this::roomClientList);
		server.route("/search_rooms", this::searchRooms);
		server.route("/search_near_rooms", this::searchNearRooms);
		server.route("/public_room_search", this::publicRoomSearch);
		server.route("/room_by_id", this::roomById);
		server.route("/room_save", this::roomSave);
		server.route("/room_visit", this::roomVisit);
		server.route("/popularity", this::popularity);
		server.route("/update_notification", this::updateNotification);
		server.route("/set_delay_receive", this::setDelayReceive);
		server.route("/sound_setting", this::soundSetting);
		server.route("/call_notify", this::callNotify);
		server.route("/completion_push", this::completionPush);
		server.route("/wake_up", this::wakeUp);
	}

	private static Reply noUser() throws JSONException {
		return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
	}

	private static Reply noRoom() throws JSONException {
		return AppServer.json(AppServer.fail(AppServer.ROOM_INVALID, "no such room"));
	}

	/** Rooms a page at a time (flag 3000 while more follow); invitations and limited rooms with the first page. */
	private Reply roomList(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return noUser();
		int index = r.json.optInt("index");
		List<Room> joined = new ArrayList<>();
		JSONArray invited = new JSONArray();
		StringBuilder beasts = new StringBuilder();
		for (Room room : data.rooms.values()) {
			Integer position = room.members.get(u.id);
			if (position == null) continue;
			if (position == ServerData.INVITED) {
				if (index == 0) invited.put(room.toJson(u));
				continue;
			}
			joined.add(room);
			if (position == ServerData.BEAST) {
				if (beasts.length() > 0) beasts.append(',');
				beasts.append(room.id);
			}
		}
		int from = Math.min(index * PAGE, joined.size());
		int to = Math.min(from + PAGE, joined.size());
		JSONArray rooms = new JSONArray();
		for (Room room : joined.subList(from, to)) rooms.put(room.toJson(u));
		JSONObject out = AppServer.ok();
		if (to < joined.size()) out.getJSONObject("ret").put("flag", 3000);
		out.put("data", rooms).put("data2", invited);
		if (index == 0) out.put("data3", new JSONObject().put("beasts", beasts.toString()));
		return AppServer.json(out);
	}

	/** Each listed room's tags, space-separated, keyed by room id (empty for a room without tags). */
	private Reply roomTags(Req r) throws JSONException {
		JSONObject d = new JSONObject();
		for (long id : AppServer.ids(r.json.opt("room_id"))) {
			Room room = data.rooms.get(id);
			if (room != null) d.put(String.valueOf(id), String.join(" ", room.tags));
		}
		return AppServer.json(AppServer.ok().put("data", d));
	}

	/** Mode 1: hosts, guests and invited users as profiles; otherwise the id lists per position. */
	private Reply roomInfo(Req r) throws JSONException {
		Room room = data.rooms.get(r.json.optLong("room_id"));
		if (room == null) return noRoom();
		if (r.json.optInt("mode") == 1) {
			JSONObject out = AppServer.ok();
			out.put("hosts", FriendApi.users(data, members(room, ServerData.HOST), null));
			out.put("guests", FriendApi.users(data, members(room, ServerData.GUEST), null));
			out.put("inviting", FriendApi.users(data, members(room, ServerData.INVITED), null));
			return AppServer.json(out);
		}
		JSONObject d = new JSONObject();
		d.put("hosts", new JSONArray(members(room, ServerData.HOST)).toString());
		d.put("guests", new JSONArray(members(room, ServerData.GUEST)).toString());
		d.put("beasts", new JSONArray(members(room, ServerData.BEAST)).toString());
		return AppServer.json(AppServer.ok().put("data", d));
	}

	private static List<Long> members(Room room, int position) {
		List<Long> ids = new ArrayList<>();
		for (Map.Entry<Long, Integer> e : room.members.entrySet()) if (e.getValue() == position) ids.add(e.getKey());
		return ids;
	}

	/**
	 * Creates the room of a P2P network (id_text), or updates it when it exists and the user is a
	 * host. The user is the logged-in one; a private room's name holds both users' ids, and its
	 * maker joins it as a guest, as the app keeps the 1:1 room it makes.
	 */
	private Reply setRoom(Req r) throws JSONException {
		JSONObject q = r.json;
		User u = data.byLoginId(q.optString("login_id"));
		String idText = q.optString("id_text");
		Room room = idText.isEmpty() ? null : data.byIdText(idText);
		if (room != null) {
			if (u == null || !Integer.valueOf(ServerData.HOST).equals(room.members.get(u.id))) {
				return AppServer.json(AppServer.fail(AppServer.NOT_ALLOWED, "only a host can change the room"));
			}
		} else {
			room = data.newRoom();
			if (!idText.isEmpty()) room.idText = idText;
			if (u != null) {
				room.members.put(u.id, q.optInt("openness") == 2 ? ServerData.GUEST : ServerData.HOST);
				room.joinedAt.put(u.id, System.currentTimeMillis());
			}
		}
		room.name = q.optString("name", room.name);
		room.gist = q.optString("gist", room.gist);
		room.openness = q.optInt("openness", room.openness);
		room.capacity = q.optInt("capacity", room.capacity);
		room.hero = q.optBoolean("hero", room.hero);
		room.highQuality = q.optBoolean("high_quality", room.highQuality);
		room.denialGuest = q.optBoolean("denial_guest", room.denialGuest);
		room.polite = q.optBoolean("polite", room.polite);
		room.greeting = q.optString("greeting", room.greeting);
		room.hint = q.optString("hint", room.hint);
		room.disabled = q.optBoolean("disabled", room.disabled);
		room.locale = q.optString("locale", room.locale);
		room.ngEnable = q.optBoolean("ng_enable", room.ngEnable);
		room.ngWords = q.optString("ng_words", room.ngWords);
		if (q.has("room_tag_id")) {
			room.tags.clear();
			for (long tagId : AppServer.ids(q.opt("room_tag_id"))) {
				JSONObject tag = data.roomTagCatalog.optJSONObject(String.valueOf(tagId));
				if (tag != null) room.tags.add(tag.getString("content"));
			}
		} else if (q.has("room_tag")) {
			room.tags.clear();
			for (String tag : q.optString("room_tag").trim().split("\\s+")) if (!tag.isEmpty()) room.tags.add(tag);
		}
		return AppServer.json(AppServer.ok().put("data", room.toJson(u)));
	}

	/**
	 * Sets the listed members' positions; members not listed keep theirs (the settings screens
	 * send only the users just chosen). The entering user joins (as host of an empty room); in a
	 * room with members only a host may place others (entrance 0). A member placed as a beast is
	 * banned: the room-exit push tells her.
	 */
	private Reply setRoomMembers(Req r) throws JSONException {
		JSONObject q = r.json;
		Room room = data.rooms.get(q.optLong("room_id"));
		User u = server.user(q, "user_id");
		if (room == null) return noRoom();
		if (u == null) return noUser();
		long now = System.currentTimeMillis();
		List<Long> before = new ArrayList<>(room.members.keySet());
		long[] hosts = AppServer.ids(q.opt("host_id"));
		long[] guests = AppServer.ids(q.opt("guest_id"));
		long[] beasts = AppServer.ids(q.opt("beast_id"));
		if (q.optInt("entrance") == 0 && !room.members.isEmpty()) {
			if (!Integer.valueOf(ServerData.HOST).equals(room.members.get(u.id))) return AppServer.json(AppServer.fail(AppServer.NOT_ALLOWED, "only a host can change members"));
		}
		if (!room.members.containsKey(u.id) || room.members.get(u.id) == ServerData.INVITED) {
			room.members.put(u.id, room.count(ServerData.HOST) == 0 ? ServerData.HOST : ServerData.GUEST);
		}
		place(room, hosts, ServerData.HOST);
		place(room, guests, ServerData.GUEST);
		place(room, beasts, ServerData.BEAST);
		for (long id : beasts) data.push(id, new JSONObject().put("post_type", PUSH_ROOM_EXIT).put("room_id", room.id));
		for (long id : room.members.keySet()) {
			room.joinedAt.putIfAbsent(id, now);
			if (!before.contains(id) && id != u.id) {
				data.push(id, new JSONObject().put("post_type", PUSH_ROOM_INVITATION).put("post_by", u.id).put("post_user_name", u.name).put("room_id", room.id));
			}
		}
		return AppServer.json(AppServer.ok());
	}

	private void place(Room room, long[] ids, int position) {
		for (long id : ids) if (data.users.containsKey(id)) room.members.put(id, position);
	}

	private static boolean contains(long[] ids, long id) {
		for (long x : ids) if (x == id) return true;
		return false;
	}

	/** The room's icon, or its curtain when "curtain" is set; members only. */
	private Reply setRoomIcon(Req r) throws JSONException {
		Room room = data.rooms.get(r.json.optLong("room_id"));
		if (room == null) return noRoom();
		User u = data.byLoginId(r.json.optString("login_id"));
		if (u != null && !room.members.containsKey(u.id)) return AppServer.json(AppServer.fail(AppServer.NOT_ALLOWED, "not a member"));
		if (r.json.optBoolean("curtain")) room.curtainPath = r.json.optString("icon_path");
		else room.iconPath = r.json.optString("icon_path");
		return AppServer.json(AppServer.ok());
	}

	/**
	 * Mode 0 leaves (or turns down an invitation), 1 deletes a room the user hosts (else leaves),
	 * 2 steps down from host to guest. Rooms it cannot do come back with 403.
	 */
	private Reply roomExit(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return noUser();
		int mode = r.json.optInt("mode");
		JSONArray failed = new JSONArray();
		for (long id : AppServer.ids(r.json.opt("room_id"))) {
			Room room = data.rooms.get(id);
			Integer position = room == null ? null : room.members.get(u.id);
			if (position == null) {
				if (room != null) failed.put(room.toJson(u));
				continue;
			}
			if (mode == 2) {
				if (position == ServerData.HOST) room.members.put(u.id, ServerData.GUEST);
				else failed.put(room.toJson(u));
			} else if (mode == 1 && position == ServerData.HOST) {
				data.rooms.remove(id);
			} else {
				room.members.remove(u.id);
				room.joinedAt.remove(u.id);
			}
		}
		if (failed.length() > 0) return AppServer.json(AppServer.fail(AppServer.NOT_ALLOWED, "not done for every room").put("data", failed));
		return AppServer.json(AppServer.ok());
	}

	private Reply ngWords(Req r) throws JSONException {
		Room room = data.rooms.get(r.json.optLong("room_id"));
		if (room == null) return noRoom();
		// Keyed by room id like the tags, as the room settings screen reads them.
		JSONObject d = new JSONObject();
		if (!room.ngWords.isEmpty()) d.put(String.valueOf(room.id), room.ngWords);
		return AppServer.json(AppServer.ok().put("data", d));
	}

	/** The listed users (the asking user first) who can be placed in the room. */
	private Reply roomClientList(Req r) throws JSONException {
		long[] ids = AppServer.ids(r.json.opt("user_id"));
		if (ids.length == 0) return noUser();
		User me = data.users.get(ids[0]);
		List<Long> list = new ArrayList<>();
		for (long id : ids) {
			User other = data.users.get(id);
			if (other != null && (me == null || !other.blocks.contains(me.id))) list.add(id);
		}
		return AppServer.json(AppServer.ok().put("data", FriendApi.users(data, list, me)));
	}

	private static boolean isPublic(Room room) {
		return (room.openness == 0 || room.openness == 3) && !room.disabled;
	}

	/** Public rooms whose name, summary, tags or code hold the keyword, most popular first. */
	private Reply searchRooms(Req r) throws JSONException {
		JSONObject q = r.json;
		User u = server.user(q, "user_id");
		String keyword = q.optString("keyword").trim().toLowerCase();
		List<Room> found = new ArrayList<>();
		for (Room room : data.rooms.values()) {
			if (!isPublic(room)) continue;
			// Each filter is -1 (any), 0 (off) or 1 (on).
			if (!matches(q.optInt("denial_guest", -1), room.denialGuest)) continue;
			if (!matches(q.optInt("hero", -1), room.hero)) continue;
			if (!matches(q.optInt("polite", -1), room.polite)) continue;
			String text = (room.name + " " + room.gist + " " + String.join(" ", room.tags) + " " + room.roomCode).toLowerCase();
			if (!keyword.isEmpty() && !text.contains(keyword)) continue;
			found.add(room);
		}
		found.sort((a, b) -> Integer.compare(b.popularity + b.totalVisitors, a.popularity + a.totalVisitors));
		JSONArray rooms = new JSONArray();
		for (Room room : found.subList(0, Math.min(50, found.size()))) rooms.put(room.toJson(u));
		return AppServer.json(AppServer.ok().put("data", rooms));
	}

	private static boolean matches(int filter, boolean value) {
		return filter < 0 || value == (filter == 1);
	}

	/** The main networks near a locale: the locale itself, then its neighbours. */
	private Reply searchNearRooms(Req r) throws JSONException {
		String locale = r.json.optString("locale");
		JSONObject d = new JSONObject().put("near_1", locale);
		JSONArray near = data.nearLocales.optJSONArray(locale);
		for (int i = 0; near != null && i < near.length() && i < 9; i++) d.put("near_" + (i + 2), near.getString(i));
		return AppServer.json(AppServer.ok().put("data", d));
	}

	/** A public room by its 10-character room code. */
	private Reply publicRoomSearch(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		String code = r.json.optString("room_id");
		JSONArray rooms = new JSONArray();
		for (Room room : data.rooms.values()) if (isPublic(room) && room.roomCode.equalsIgnoreCase(code)) rooms.put(room.toJson(u));
		return AppServer.json(AppServer.ok().put("data", rooms));
	}

	private Reply roomById(Req r) throws JSONException {
		Room room = data.rooms.get(r.json.optLong("room_id"));
		if (room == null) return noRoom();
		return AppServer.json(AppServer.ok().put("data", room.toJson(server.user(r.json, "user_id"))));
	}

	/** Joins a public room as a guest: refused when it takes no guests or is full. */
	private Reply roomSave(Req r) throws JSONException {
		Room room = data.rooms.get(r.json.optLong("room_id"));
		User u = server.user(r.json, "user_id");
		if (room == null || !isPublic(room)) return noRoom();
		if (u == null) return noUser();
		Integer position = room.members.get(u.id);
		if (position == null || position == ServerData.INVITED) {
			if (room.denialGuest) return AppServer.json(AppServer.fail(AppServer.NOT_ALLOWED, "the room takes no guests"));
			if (room.capacity > 0 && room.count(ServerData.HOST) + room.count(ServerData.GUEST) >= room.capacity) return noRoom();
			room.members.put(u.id, ServerData.GUEST);
			room.joinedAt.put(u.id, System.currentTimeMillis());
		}
		return AppServer.json(AppServer.ok().put("data", room.toJson(u)));
	}

	/** Counts a visit and answers the visitor count and the curtain. */
	private Reply roomVisit(Req r) throws JSONException {
		Room room = data.rooms.get(r.json.optLong("room_id"));
		if (room == null) return noRoom();
		room.totalVisitors++;
		return AppServer.json(AppServer.ok().put("data", new JSONObject().put("total_visitors", room.totalVisitors).put("curtain_path", room.curtainPath)));
	}

	private Reply popularity(Req r) throws JSONException {
		Room room = data.rooms.get(r.json.optLong("room_id"));
		if (room == null) return noRoom();
		room.popularity += r.json.optInt("popularity");
		return AppServer.json(AppServer.ok());
	}

	/** Push notifications on or off overall, and per room against that. */
	private Reply updateNotification(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return noUser();
		u.allNotification = r.json.optBoolean("all_notification", u.allNotification);
		for (long id : AppServer.ids(r.json.opt("active_rooms"))) {
			u.activeRooms.add(id);
			u.negativeRooms.remove(id);
		}
		for (long id : AppServer.ids(r.json.opt("negative_rooms"))) {
			u.negativeRooms.add(id);
			u.activeRooms.remove(id);
		}
		return AppServer.json(AppServer.ok());
	}

	/** A room's delayed-receive schedule; a start time of -1 cancels it. */
	private Reply setDelayReceive(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return noUser();
		long roomId = r.json.optLong("room_id");
		if (r.json.optLong("start_time") == -1) {
			u.delayReceive.remove(roomId);
		} else {
			u.delayReceive.put(roomId, new JSONObject().put("start_time", r.json.optLong("start_time")).put("end_time", r.json.optLong("end_time"))
					.put("repeat", r.json.opt("repeat")).put("week", r.json.opt("week")));
		}
		return AppServer.json(AppServer.ok());
	}

	private Reply soundSetting(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return noUser();
		u.sounds.put(r.json.optInt("type"), new int[] {r.json.optInt("sound"), r.json.optBoolean("vibration") ? 1 : 0});
		return AppServer.json(AppServer.ok());
	}

	/**
	 * Call signalling: a call (type 1) gets a call id and a call post in the callers' private
	 * room; answer, reject and finish go on to the other side as pushes.
	 */
	private Reply callNotify(Req r) throws JSONException {
		JSONObject q = r.json;
		User from = server.user(q, "from");
		User to = server.user(q, "to");
		if (from == null || to == null) return noUser();
		if (to.blocks.contains(from.id)) return AppServer.json(AppServer.fail(AppServer.NOT_ALLOWED, "blocked"));
		int type = q.optInt("type");
		JSONObject push = new JSONObject().put("post_type", PUSH_CALL).put("type", type).put("from", from.id).put("to", to.id);
		JSONObject out = AppServer.ok();
		if (type == 1) {
			long now = System.currentTimeMillis();
			String callId = now + "_" + from.id;
			Room room = q.has("room_id") ? data.rooms.get(q.optLong("room_id")) : data.privateRoom(from.id, to.id);
			JSONObject d = new JSONObject().put("call_id", callId);
			if (room != null) {
				room.postId++;
				room.postAt = now;
				d.put("post_id", room.postId).put("post_at", now).put("post_user_name", from.name);
				push.put("room_id", room.id).put("net_id", room.idText).put("room_name", room.name)
						.put("post_id", room.postId).put("post_at", now).put("post_user_name", from.name);
			}
			data.calls.put(callId, new JSONObject().put("from", from.id).put("to", to.id));
			push.put("call_id", callId);
			out.put("data", d);
		} else {
			push.put("call_id", q.optString("call_id"));
			if (type == 4) data.calls.remove(q.optString("call_id"));
		}
		data.push(to.id, push);
		return AppServer.json(out);
	}

	/** Wakes the listed members of a room so they fetch undelivered posts. */
	private Reply completionPush(Req r) throws JSONException {
		Room room = data.rooms.get(r.json.optLong("room_id"));
		if (room == null) return noRoom();
		User sender = data.users.get(r.json.optLong("user_id"));
		for (long id : AppServer.ids(r.json.opt("target_user_ids"))) {
			if (room.members.containsKey(id)) {
				data.push(id, new JSONObject().put("notification_type", "wakeup").put("post_type", r.json.optInt("post_type")).put("room_id", room.id)
						.put("user_id", r.json.optLong("user_id")).put("user_name", sender != null ? sender.name : ""));
			}
		}
		return AppServer.json(AppServer.ok());
	}

	/** Hands a new post to every other member, or wakes them (but the ignored ones) to relay the listed posts. */
	private Reply wakeUp(Req r) throws JSONException {
		JSONObject q = r.json;
		Room room = data.rooms.get(q.optLong("room_id"));
		if (room == null) return noRoom();
		long sender = q.optLong("user_id");
		long[] ignored = AppServer.ids(q.opt("ignore_list"));
		boolean newPost = q.has("text_size");   // a new post (WelvorixLogic.registerPost), not a relay: it takes the room's next post id
		if (newPost && room.ngEnable && q.optInt("post_type") == 0) {
			for (String word : room.ngWords.split(" ")) {
				if (!word.isEmpty() && q.optString("post_data").contains(word)) return AppServer.json(AppServer.fail(NG_WORD, word));
			}
		}
		if (newPost) {
			room.postId++;
			room.postAt = System.currentTimeMillis();
		}
		User by = data.users.get(sender);
		for (long id : room.members.keySet()) {
			if (id == sender || contains(ignored, id) || room.members.get(id) == ServerData.INVITED) continue;
			if (newPost) {   // the post itself, as the app's FCM service stores a chat post
				data.push(id, new JSONObject().put("post_type", q.optInt("post_type")).put("room_id", room.id).put("post_id", room.postId)
						.put("post_by", sender).put("post_user_name", by != null ? by.name : "").put("post_at", room.postAt)
						.put("mask", q.optInt("mask")).put("post_content", q.optString("post_data")).put("text_size", q.optInt("text_size"))
						.put("dr_time", q.optLong("dr_time")).put("dr_type", q.optInt("dr_type")).put("source_id", q.optLong("source_id", -1))
						.put("source_name", q.optString("source_name")).put("room_name", room.name));
			} else if (q.optInt("post_type") == 24) {   // the pending posts' data, relayed as one
				data.push(id, relay(q, room).put("post_data", q.optString("post_data")));
			} else {   // one relay request per listed post id
				for (long postId : AppServer.ids(q.opt("post_data"))) data.push(id, relay(q, room).put("post_id", postId));
			}
		}
		JSONObject out = AppServer.ok();
		if (newPost) out.put("data", new JSONObject().put("post_id", room.postId).put("post_at", room.postAt));
		return AppServer.json(out);
	}

	private static JSONObject relay(JSONObject q, Room room) throws JSONException {
		JSONObject push = new JSONObject().put("post_type", q.optInt("post_type")).put("room_id", room.id);
		if (q.has("net_id")) push.put("net_id", q.opt("net_id"));
		return push;
	}
}
