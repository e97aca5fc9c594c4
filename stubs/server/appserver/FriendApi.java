/*
 * Stand-in for the app's server (part of the replacement in stubs/server): users and friends.
 * Friend lists with requests and blocks, recommendations, friend requests and approvals, blocking,
 * user profiles, the keyword search for users, the private room of two friends and room invitations
 * for a friend.
 */
package appserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import appserver.AppServer.Reply;
import appserver.AppServer.Req;
import appserver.ServerData.Room;
import appserver.ServerData.User;

class FriendApi {
	static final int PAGE = 100;
	// push types the app's FCM service tells apart
	static final int PUSH_FRIEND_REQUEST = 18;
	static final int PUSH_FRIEND_ACCEPT = 20;
	static final int PUSH_ROOM_INVITATION = 38;
	static final int PUSH_INVITED_USER_JOINED = 25;

	private final AppServer server;
	private final ServerData data;

	FriendApi(AppServer server) {
		this.server = server;
		this.data = server.data;
	}

	void register() {
		server.route("/friend_list", this::friendList);
		server.route("/recommend_users", this::recommendUsers);
		server.route("/friend_approve", this::friendApprove);
		server.route("/add_friend", this::addFriend);
		server.route("/block_user", this::blockUser);
		server.route("/user_info", this::userInfo);
		server.route("/user_settings", this::userSettings);
		server.route("/all_lists", this::allLists);
		server.route("/friend_request", this::friendRequest);
		server.route("/friend_invitation", this::friendInvitation);
		server.route("/friend_invite", this::friendInvite);
		server.route("/search_users", this::searchUsers);
	}

	static JSONArray users(ServerData data, Iterable<Long> ids, User viewer) {
		JSONArray array = new JSONArray();
		for (long id : ids) {
			User u = data.users.get(id);
			if (u != null && !data.deletedUsers.contains(id)) array.put(u.toJson(u == viewer));
		}
		return array;
	}

	/** Users who joined by u's invite, then those who share a group room with u, that are neither friends, blocked nor asking already. */
	static JSONArray recommended(ServerData data, User u) {
		List<Long> candidates = new ArrayList<>(u.invited);
		for (Room room : data.rooms.values()) {
			if (room.openness != 2 && room.members.containsKey(u.id)) candidates.addAll(room.members.keySet());
		}
		List<Long> ids = new ArrayList<>();
		for (long other : candidates) {
			if (other == u.id || ids.contains(other) || u.friends.contains(other) || u.blocks.contains(other) || u.requestsFrom.contains(other)) continue;
			User o = data.users.get(other);
			if (o != null && !o.hidden && !o.blocks.contains(u.id)) ids.add(other);
		}
		return users(data, ids, u);
	}

	/** Users who block u: the app keeps them as no friend of u's ("blocks" of the lists), and u's lists leave them out. */
	static List<Long> blockers(ServerData data, User u) {
		List<Long> ids = new ArrayList<>();
		for (User o : data.users.values()) if (o.blocks.contains(u.id)) ids.add(o.id);
		return ids;
	}

	/** u's friends, but for those who block u; whom u blocks stays u's friend, flagged on u's device. */
	static List<Long> friends(ServerData data, User u) {
		List<Long> ids = new ArrayList<>(u.friends);
		ids.removeAll(blockers(data, u));
		return ids;
	}

	static void makeFriends(User a, User b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
		a.requestsFrom.remove(b.id);
		b.requestsFrom.remove(a.id);
	}

	/** The newest report on one of u's rooms by someone else: the app then sends its logs. */
	static void pendingReport(ServerData data, User u, JSONObject d) throws JSONException {
		for (ServerData.Report report : data.reports) {
			Room room = data.rooms.get(report.reportedRoom);
			if (room != null && room.members.containsKey(u.id) && report.userId != u.id) {
				d.put("report_id", report.id);
				d.put("report_at", report.at);
			}
		}
	}

	/** Friends a page at a time (flag 2000 while more follow), with requests and blocks. */
	private Reply friendList(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		int index = r.json.optInt("index");
		List<Long> friends = friends(data, u);
		int from = Math.min(index * PAGE, friends.size());
		int to = Math.min(from + PAGE, friends.size());
		JSONObject out = AppServer.ok();
		if (to < friends.size()) out.getJSONObject("ret").put("flag", 2000);
		out.put("data", users(data, friends.subList(from, to), u));
		out.put("data2", users(data, u.requestsFrom, u));
		out.put("data3", new JSONObject().put("un_requests", AppServer.idList(u.unRequested)).put("blocks", AppServer.idList(blockers(data, u))));
		u.unRequested.clear();
		return AppServer.json(out);
	}

	private Reply recommendUsers(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		return AppServer.json(AppServer.ok().put("data", recommended(data, u)));
	}

	/** approval true befriends the listed users (asking those who have not asked); false turns their requests down. */
	private Reply friendApprove(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		boolean approval = r.json.optBoolean("approval");
		for (long id : AppServer.ids(r.json.opt("friend_id_list"))) {
			User other = data.users.get(id);
			if (other == null) continue;
			if (approval) request(u, other);
			else u.requestsFrom.remove(id);
		}
		return AppServer.json(AppServer.ok());
	}

	/** A friend request; when the other user has asked already, or joined by from's invite, both become friends. */
	private void request(User from, User to) throws JSONException {
		if (to.blocks.contains(from.id) || from.friends.contains(to.id)) return;
		if (from.requestsFrom.contains(to.id) || from.invited.contains(to.id)) {
			makeFriends(from, to);
			data.push(to.id, new JSONObject().put("post_type", PUSH_FRIEND_ACCEPT).put("post_by", from.id).put("post_content", "true"));
		} else {
			to.requestsFrom.add(from.id);
			to.unRequested.remove(from.id);
			data.push(to.id, new JSONObject().put("post_type", PUSH_FRIEND_REQUEST).put("post_by", from.id).put("post_user_name", from.name));
		}
	}

	private Reply addFriend(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		Object targets = r.json.has("friend_id_list") ? r.json.opt("friend_id_list") : r.json.opt("friend_id");
		for (long id : AppServer.ids(targets)) {
			User other = data.users.get(id);
			if (other != null && other != u) request(u, other);
		}
		return AppServer.json(AppServer.ok());
	}

	private Reply blockUser(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		User target = server.user(r.json, "target_id");
		if (u == null || target == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		if (r.json.optBoolean("block")) {
			u.blocks.add(target.id);
			u.requestsFrom.remove(target.id);
			if (target.requestsFrom.remove(u.id)) target.unRequested.add(u.id);
		} else {
			u.blocks.remove(target.id);
		}
		return AppServer.json(AppServer.ok());
	}

	/** Profiles of the listed users; the coins only of the user who asks (by login). */
	private Reply userInfo(Req r) throws JSONException {
		User viewer = data.byLoginId(r.json.optString("login_id"));
		List<Long> ids = new ArrayList<>();
		for (long id : AppServer.ids(r.json.opt("user_id"))) ids.add(id);
		return AppServer.json(AppServer.ok().put("data", users(data, ids, viewer)));
	}

	private Reply userSettings(Req r) throws JSONException {
		return AppServer.json(AppServer.ok().put("data", new JSONObject().put("deleted", AppServer.idList(data.deletedUsers))));
	}

	private Reply allLists(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		JSONObject d = new JSONObject();
		if (u != null) pendingReport(data, u, d);
		return AppServer.json(AppServer.ok().put("data", d));
	}

	/** Users whose name or login ID holds the keyword, except the asker, hidden users and users who block the asker. */
	private Reply searchUsers(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		String keyword = r.json.optString("keyword").trim().toLowerCase();
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		List<Long> ids = new ArrayList<>();
		for (User o : data.users.values()) {
			if (keyword.isEmpty() || o == u || o.hidden || o.blocks.contains(u.id)) continue;
			if (o.name.toLowerCase().contains(keyword) || o.loginId.toLowerCase().equals(keyword)) ids.add(o.id);
		}
		return AppServer.json(AppServer.ok().put("data", users(data, ids, u)));
	}

	/** The private room of the user and a friend; 301 when there is none yet. */
	private Reply friendRequest(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		User friend = server.user(r.json, "friend_id");
		if (u == null || friend == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		if (friend.blocks.contains(u.id)) return AppServer.json(AppServer.fail(AppServer.NOT_ALLOWED, "blocked"));
		Room room = data.privateRoom(u.id, friend.id);
		if (room == null) return AppServer.json(AppServer.fail(AppServer.NO_PRIVATE_ROOM, "no private room yet"));
		return AppServer.json(AppServer.ok().put("data", room.toJson(u)));
	}

	/** The user's group rooms the friend is not in yet. */
	private Reply friendInvitation(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		long friendId = r.json.optLong("friend_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		JSONArray rooms = new JSONArray();
		for (Room room : data.rooms.values()) {
			Integer position = room.members.get(u.id);
			if (room.openness == 2 || position == null || (position != ServerData.HOST && position != ServerData.GUEST)) continue;
			if (!room.members.containsKey(friendId)) rooms.put(room.toJson(u));
		}
		return AppServer.json(AppServer.ok().put("data", rooms));
	}

	/** Invites a user into a room the inviter belongs to; 303 when the room is gone or full. */
	private Reply friendInvite(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		User invited = server.user(r.json, "invited_user_id");
		Room room = data.rooms.get(r.json.optLong("room_id"));
		if (u == null || invited == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		if (room == null || !room.members.containsKey(u.id) || room.disabled
				|| (room.capacity > 0 && room.count(ServerData.HOST) + room.count(ServerData.GUEST) >= room.capacity)) {
			return AppServer.json(AppServer.fail(AppServer.ROOM_INVALID, "room not available"));
		}
		if (invited.blocks.contains(u.id)) return AppServer.json(AppServer.fail(AppServer.NOT_ALLOWED, "blocked"));
		if (!room.members.containsKey(invited.id)) {
			room.members.put(invited.id, ServerData.INVITED);
			data.push(invited.id, new JSONObject().put("post_type", PUSH_ROOM_INVITATION).put("post_by", u.id).put("post_user_name", u.name).put("room_id", room.id));
		}
		return AppServer.json(AppServer.ok());
	}
}
