/*
 * Stand-in for the app's server (part of the replacement in stubs/server): accounts. Version check,
 * login with login ID and password, registration (SMS code, login ID, name), passwords, profile,
 * device registration, one-time IDs, invitations, linked apps and the database password.
 */
package appserver;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import appserver.AppServer.Reply;
import appserver.AppServer.Req;
import appserver.ServerData.User;

/**
 * Registers the account endpoints on an AppServer and answers them from its shared ServerData.
 * Handlers change users and maps in place while AppServer.handle holds the lock on that data.
 */
class AccountApi {
	private static final String DIGITS = "0123456789";
	private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	/** Friend one-time IDs (type 0) are what the app's search field takes: four letters. */
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/** The registration's answer (LOGIN_ID_AUTH) when the login ID is in use; the app shows its login ID error. */
	private static final int LOGIN_ID_OVERLAP = 203;

	private final AppServer server;
	private final ServerData data;
	/** The server's public key for the app's session encryption (type 2: RSA, X.509, Base64). */
	private final String sessionKey;

	/**
	 * Every AccountApi makes a new 2048-bit RSA pair, so the key changes whenever a server is
	 * built. Only the public half is kept, as Base64 of its X.509 encoding. A JDK without RSA
	 * fails construction with a RuntimeException.
	 */
	AccountApi(AppServer server) {
		this.server = server;
		this.data = server.data;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			sessionKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Paths are relative to /api/. route endpoints pass AppServer's gate first (maintenance,
	 * minimum version, login check). plain ones skip the gate. send_sms, verify_sms and call_me
	 * reply with bare text, while sqlite_pass still sends the JSON envelope.
	 */
	void register() {
		server.route("/check_version", this::checkVersion);
		server.route("/auth_password", this::authPassword);
		server.route("/register_device", this::registerDevice);
		server.route("/save_user_icon", this::saveUserIcon);
		server.route("/submit_invite_code", this::submitInviteCode);
		server.route("/auth_phone_number", this::authPhoneNumber);
		server.plain("/send_sms", this::sendSms);
		server.plain("/verify_sms", this::verifySms);
		server.plain("/call_me", this::callMe);
		server.route("/check_login_id", this::checkLoginId);
		server.route("/login_id_auth", this::loginIdAuth);
		server.route("/regist_name", this::registName);
		server.route("/update_password", this::updatePassword);
		server.route("/setting_password", this::settingPassword);
		server.route("/update_profile", this::updateProfile);
		server.plain("/sqlite_pass", this::sqlitePass);
		server.route("/coop_regist", this::coopRegist);
		server.route("/one_time_id", this::oneTimeId);
		server.route("/one_time_id_search", this::oneTimeIdSearch);
		server.route("/invite_code", this::inviteCode);
		server.route("/short_url", this::shortUrl);
	}

	/**
	 * These are the keys that every version and login answer shares. image_encrypt is 0 when the
	 * config lacks it, and the session key is the one made in the constructor.
	 */
	private void keys(JSONObject out) throws JSONException {
		out.put("image_encrypt", data.config.optInt("image_encrypt"));
		out.put("welvorix_session_key", sessionKey);
		out.put("welvorix_session_key_type", 2);
	}

	/**
	 * reg_id and voip_token change only when the request carries them, so a call without reg_id
	 * keeps the stored one. adhoc is reset on every call and is true only for adhoc_mode 1, so an
	 * absent or other value turns it off.
	 */
	private void device(User u, JSONObject req) {
		if (req.has("reg_id")) u.regId = req.optString("reg_id");
		if (req.has("voip_token")) u.voipToken = req.optString("voip_token");
		u.adhoc = req.optInt("adhoc_mode") == 1;
	}

	/**
	 * An unknown or missing user_id is not an error here. The keys and feature flags come back
	 * either way, and the flags are false when the config lacks them. Only a known user gets its
	 * device fields updated.
	 */
	private Reply checkVersion(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u != null) device(u, r.json);
		JSONObject out = AppServer.ok();
		JSONObject d = new JSONObject();
		keys(d);
		d.put("phone_number_check", data.config.optBoolean("phone_number_check"));
		d.put("send_file_in_group_room", data.config.optBoolean("send_file_in_group_room"));
		return AppServer.json(out.put("data", d));
	}

	/** A login ID and md5 password; with uuid_check it also answers the whole start-up data set. */
	private Reply authPassword(Req r) throws JSONException {
		JSONObject q = r.json;
		User u = data.byLoginId(q.optString("login_id"));
		// An unknown login ID and a wrong password give the same LOGIN_ERROR. The password is
		// compared exactly as sent, with no hashing here, so it must equal the string stored at
		// registration.
		if (u == null || !u.password.equals(q.optString("password"))) return AppServer.json(AppServer.fail(AppServer.LOGIN_ERROR, "wrong login id or password"));
		String uuid = q.optString("uuid");
		// A stored uuid blocks a different device only when uuid_check is set, and an empty stored
		// uuid always lets the login through. Example: stored A and request B with uuid_check
		// gives 207. The same request without uuid_check succeeds and moves the account to B.
		if (q.optBoolean("uuid_check") && !u.uuid.isEmpty() && !u.uuid.equals(uuid)) {
			return AppServer.json(AppServer.fail(207, "logged in on another device"));
		}
		// This assignment must come after the check, which compares against the old uuid. The
		// request's uuid replaces the old one even when it is empty.
		u.uuid = uuid;
		device(u, q);
		if (!q.optBoolean("uuid_check")) return AppServer.json(loginReply(u));

		JSONObject out = AppServer.ok();
		JSONObject d = new JSONObject();
		d.put("sqlite_pass", u.sqlitePass);
		keys(d);
		StringBuilder hosts = new StringBuilder(), guests = new StringBuilder(), beasts = new StringBuilder();
		JSONArray rooms = new JSONArray(), invited = new JSONArray();
		// One pass over every room sorts the user's rooms by position. Invited rooms go only to
		// invited_room. The others go to room, and their ids go to hosts, guests or beasts, where
		// beasts takes any position other than HOST and GUEST. Example: hosting rooms 3 and 7
		// gives hosts "3,7".
		for (ServerData.Room room : data.rooms.values()) {
			Integer position = room.members.get(u.id);
			if (position == null) continue;
			if (position == ServerData.INVITED) {
				invited.put(room.toJson(u));
			} else {
				rooms.put(room.toJson(u));
				StringBuilder list = position == ServerData.HOST ? hosts : position == ServerData.GUEST ? guests : beasts;
				if (list.length() > 0) list.append(',');
				list.append(room.id);
			}
			// This also runs for invited rooms, so every room the user appears in has its tags
			// joined by single spaces, stored under the room's id as key.
			d.put(String.valueOf(room.id), String.join(" ", room.tags));
		}
		d.put("hosts", hosts.toString());
		d.put("guests", guests.toString());
		d.put("beasts", beasts.toString());
		// These lists use idList's bracketed form, unlike hosts, guests and beasts, which are bare
		// comma lists.
		d.put("deleted", AppServer.idList(data.deletedUsers));
		d.put("un_requests", AppServer.idList(u.unRequested));
		d.put("blocks", AppServer.idList(FriendApi.blockers(data, u)));
		FriendApi.pendingReport(data, u, d);
		out.put("data", d);
		out.put("main_user", u.toJson(true));
		out.put("friend_user", FriendApi.users(data, FriendApi.friends(data, u), u));
		out.put("request_user", FriendApi.users(data, u.requestsFrom, u));
		out.put("recommended_user", FriendApi.recommended(data, u));
		out.put("room", rooms);
		out.put("invited_room", invited);
		out.put("presented_stamp", ShopApi.presented(data, u, false));
		return AppServer.json(out);
	}

	/** The reply of a plain login: the user as data, the keys as data2. */
	private JSONObject loginReply(User u) throws JSONException {
		JSONObject out = AppServer.ok();
		// sqlite_pass here is the key stored on the user, unlike /sqlite_pass, which makes a new
		// one on each call.
		JSONObject d2 = new JSONObject().put("sqlite_pass", u.sqlitePass);
		keys(d2);
		return out.put("data", u.toJson(true)).put("data2", d2);
	}

	private Reply registerDevice(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		device(u, r.json);
		return AppServer.json(AppServer.ok().put("data", u.toJson(true)));
	}

	private Reply saveUserIcon(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		// Absent icon_path sets the path to an empty string, since optString gives "" for a
		// missing key.
		u.iconPath = r.json.optString("icon_path");
		return AppServer.json(AppServer.ok());
	}

	/** The inviter hears that the invited user joined, and is offered them as a friend (recommended users). */
	private Reply submitInviteCode(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		String code = r.json.optString("invite_code");
		User inviter = null;
		// Scans every user and keeps the last one whose code equals the request's. Users whose
		// code is null never match.
		for (User candidate : data.users.values()) if (code.equals(candidate.inviteCode)) inviter = candidate;
		// A user who enters their own code is refused like an unknown code, as is an unknown
		// user_id.
		if (u == null || inviter == null || inviter == u) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such invite code"));
		inviter.invited.add(u.id);
		// The push carries the new user's phone number as post_content.
		data.push(inviter.id, new JSONObject().put("post_type", FriendApi.PUSH_INVITED_USER_JOINED).put("post_by", u.id)
				.put("post_user_name", u.name).put("post_content", u.phone));
		return AppServer.json(AppServer.ok().put("data", inviter.toJson(false)));
	}

	/** Tells whether the verified phone number already has an account (and its login ID). */
	private Reply authPhoneNumber(Req r) throws JSONException {
		User u = data.byPhone(r.json.optString("phone_number"));
		JSONObject d = new JSONObject();
		// A record made from a phone number that has no login ID yet counts as no account. The
		// answer is then empty data, as for an unknown number.
		if (u != null && !u.loginId.isEmpty()) d.put("login_id", u.loginId);
		return AppServer.json(AppServer.ok().put("data", d));
	}

	/** Sends a 6-digit code by SMS; the answer is the session key the app verifies with. */
	private Reply sendSms(Req r) throws JSONException {
		ServerData.SmsSession s = new ServerData.SmsSession();
		// The 24-character token is both the map key and the text reply. The code is only queued
		// in data.outgoing together with the locale, not sent from here.
		s.token = data.randomCode(ALNUM, 24);
		s.number = r.json.optString("to_number");
		s.code = data.randomCode(DIGITS, 6);
		data.smsSessions.put(s.token, s);
		data.outgoing.add(new ServerData.Outgoing("sms", s.number, new JSONObject().put("code", s.code).put("locale", r.json.optString("locale_code"))));
		return AppServer.text(s.token);
	}

	/** 0 when the code matches the session's, 1 otherwise. */
	private Reply verifySms(Req r) {
		// The lookup uses to_number, so it finds a session only when that field holds the token
		// sendSms answered. On success the session is removed, so a code verifies once. On a
		// mismatch the session stays, so another try is possible.
		ServerData.SmsSession s = data.smsSessions.get(r.json.optString("to_number"));
		if (s != null && s.code.equals(r.json.optString("content"))) {
			data.smsSessions.remove(s.token);
			return AppServer.text("0");
		}
		return AppServer.text("1");
	}

	/** Reads the session's code to the number by a voice call: 1 placed, 2 no such session. */
	private Reply callMe(Req r) throws JSONException {
		// The session comes from key and the target from number, so the call can go to a number
		// other than the session's. The session stays in place for verify_sms.
		ServerData.SmsSession s = data.smsSessions.get(r.json.optString("key"));
		if (s == null) return AppServer.text("2");
		data.outgoing.add(new ServerData.Outgoing("voice", r.json.optString("number"), new JSONObject().put("code", s.code).put("locale", r.json.optString("locale"))));
		return AppServer.text("1");
	}

	/** Whether a login ID is free; login_ids lists the IDs in use that start with it (any case), as the app asks by prefix. */
	private Reply checkLoginId(Req r) throws JSONException {
		String loginId = r.json.optString("login_id");
		// An exact match through byLoginId fails with 202. Otherwise the prefix scan lowers both
		// sides, so asking for ab lists an existing AbCd. An empty ID lists nothing.
		if (data.byLoginId(loginId) != null) return AppServer.json(AppServer.fail(AppServer.LOGIN_ID_TAKEN, "login id already used"));
		JSONArray used = new JSONArray();
		for (User u : data.users.values()) {
			if (!loginId.isEmpty() && u.loginId.toLowerCase().startsWith(loginId.toLowerCase())) used.put(u.loginId);
		}
		return AppServer.json(AppServer.ok().put("data", new JSONObject().put("login_id", loginId).put("login_ids", used)));
	}

	/** Registers a login ID and password for the verified phone number and logs in. */
	private Reply loginIdAuth(Req r) throws JSONException {
		JSONObject q = r.json;
		String loginId = q.optString("login_id");
		// Both a taken ID and an empty one answer LOGIN_ID_OVERLAP here, not checkLoginId's 202.
		if (loginId.isEmpty() || data.byLoginId(loginId) != null) return AppServer.json(AppServer.fail(LOGIN_ID_OVERLAP, "login id already used"));
		User u = data.byPhone(q.optString("phone_number"));
		// The phone's record is reused only while it has no login ID. A phone that already has an
		// account gets a second, new user with the same number.
		if (u == null || !u.loginId.isEmpty()) {
			u = data.newUser();
			u.phone = q.optString("phone_number");
		}
		u.loginId = loginId;
		// Stored as sent. authPassword, coopRegist and the gate compare against exactly this
		// string.
		u.password = q.optString("password");
		u.uuid = q.optString("uuid");
		device(u, q);
		return AppServer.json(loginReply(u));
	}

	private Reply registName(Req r) throws JSONException {
		User u = data.byLoginId(r.json.optString("login_id"));
		if (u == null) return AppServer.json(AppServer.fail(AppServer.LOGIN_ERROR, "no such login id"));
		u.name = r.json.optString("name");
		device(u, r.json);
		// invite_code_check: invitations are on (the app shows the invitation page and then submits the code of its invite link)
		JSONObject d2 = new JSONObject().put("invite_code_check", data.config.optInt("invite_code_check", 1));
		return AppServer.json(AppServer.ok().put("data", u.toJson(true)).put("data2", d2));
	}

	/** Sets a new password for the account of a verified phone number. */
	private Reply updatePassword(Req r) throws JSONException {
		User u = data.byPhone(r.json.optString("phone_number"));
		// Only the phone number identifies the account; no old password is checked. A number whose
		// record has no login ID is treated as unknown.
		if (u == null || u.loginId.isEmpty()) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no account for this phone number"));
		u.password = r.json.optString("new_password");
		return AppServer.json(AppServer.ok().put("data", new JSONObject().put("user_id", u.id).put("login_id", u.loginId)));
	}

	private Reply settingPassword(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		// An unknown user and a wrong current password both answer WRONG_PASSWORD.
		if (u == null || !u.password.equals(r.json.optString("now_password"))) return AppServer.json(AppServer.fail(AppServer.WRONG_PASSWORD, "wrong password"));
		u.password = r.json.optString("new_password");
		return AppServer.json(AppServer.ok());
	}

	private Reply updateProfile(Req r) throws JSONException {
		JSONObject q = r.json;
		User u = server.user(q, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		// Only keys present in the request change, and a present key with an empty value clears
		// the field. hidden becomes false for any value that optBoolean does not read as true.
		if (q.has("user_name")) u.name = q.optString("user_name");
		if (q.has("self_intro")) u.selfIntro = q.optString("self_intro");
		if (q.has("hidden")) u.hidden = q.optBoolean("hidden");
		if (q.has("icon_path")) u.iconPath = q.optString("icon_path");
		return AppServer.json(AppServer.ok().put("data", u.toJson(true)));
	}

	/** A fresh random key for a device database that has none yet. */
	private Reply sqlitePass(Req r) throws JSONException {
		// Nothing is stored: every call gives another 32 hex characters. The user's own
		// sqlitePass, which the logins return, is unchanged.
		return AppServer.json(AppServer.ok().put("data2", new JSONObject().put("sqlite_pass", data.randomCode("0123456789abcdef", 32))));
	}

	/** Links another app's user to this account: a token for a known package and a valid login. */
	private Reply coopRegist(Req r) throws JSONException {
		JSONObject q = r.json;
		// The package is checked before the credentials, so an unlisted package answers 1301 even
		// with a right password.
		if (!data.coopPackages.contains(q.optString("pkg_name"))) return AppServer.json(AppServer.fail(AppServer.UNKNOWN_PACKAGE, "package not registered"));
		User u = data.byLoginId(q.optString("login_id"));
		if (u == null || !u.password.equals(q.optString("password"))) return AppServer.json(AppServer.fail(AppServer.LOGIN_ERROR, "wrong login id or password"));
		// The 32-character token maps to the user's id in data.coopTokens. app_user_id is only
		// echoed back, not stored.
		String token = data.randomCode(ALNUM, 32);
		data.coopTokens.put(token, u.id);
		return AppServer.json(AppServer.ok().put("data", new JSONObject().put("token", token).put("app_user_id", q.optString("app_user_id"))));
	}

	/** Issues (or returns the still valid) one-time ID of a user; type 0 adds friends, 1 moves data. */
	private Reply oneTimeId(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		int type = r.json.optInt("type");
		long now = System.currentTimeMillis();
		ServerData.OneTimeId id = null;
		// A still valid ID of the same user and type is reused, so repeated calls within its
		// lifetime return the same code with createFlag false. If several match, the last one seen
		// wins.
		for (ServerData.OneTimeId existing : data.oneTimeIds.values()) {
			if (existing.userId == u.id && existing.type == type && existing.expiration > now) id = existing;
		}
		boolean created = id == null;
		if (created) {
			id = new ServerData.OneTimeId();
			// Draws again while the code belongs to an ID that is still valid. A code held only by
			// an expired ID is taken, and the put below replaces that entry. Type 0 draws from
			// 26^4 = 456,976 codes and any other type from 32^8.
			do {
				id.code = type == 0 ? data.randomCode(LETTERS, 4) : data.randomCode(ALNUM, 8);
			} while (data.oneTimeIds.containsKey(id.code) && data.oneTimeIds.get(id.code).expiration > now);
			id.userId = u.id;
			id.type = type;
			// The lifetime defaults to 600 seconds: a code made at now = 1,000,000 ms expires at
			// 1,600,000 ms.
			id.expiration = now + data.config.optLong("one_time_id_seconds", 600) * 1000;
			data.oneTimeIds.put(id.code, id);
		}
		JSONObject d = new JSONObject().put("oneTimeId", id.code).put("expiration", id.expiration).put("nowTime", now).put("createFlag", created);
		return AppServer.json(AppServer.ok().put("data", d));
	}

	/** The owner of a valid one-time ID of the given type. */
	private Reply oneTimeIdSearch(Req r) throws JSONException {
		// Upper-cased, so abcd finds ABCD. Both alphabets are upper case, so every stored code is
		// too. The type must also match, so a type 0 code is not found by a search for type 1.
		ServerData.OneTimeId id = data.oneTimeIds.get(r.json.optString("onetime_id").toUpperCase());
		if (id == null || id.type != r.json.optInt("type") || id.expiration < System.currentTimeMillis()) {
			return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such one-time id"));
		}
		return AppServer.json(AppServer.ok().put("data", data.users.get(id.userId).toJson(false)));
	}

	private Reply inviteCode(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		// Made on the first request and returned unchanged after that.
		if (u.inviteCode == null) u.inviteCode = data.randomCode(ALNUM, 10);
		return AppServer.json(AppServer.ok().put("data", new JSONObject().put("invite_code", u.inviteCode)));
	}

	/** A short link (served under /s/) for a long URL; the answer is the link itself. */
	private Reply shortUrl(Req r) throws JSONException, java.io.UnsupportedEncodingException {
		String longUrl = r.json.optString("long_url");
		String key = null;
		// A URL that was already shortened gets its existing key back, so each long URL keeps one
		// link.
		for (java.util.Map.Entry<String, String> e : data.shortUrls.entrySet()) if (e.getValue().equals(longUrl)) key = e.getKey();
		if (key == null) {
			key = data.randomCode(ALNUM, 7);
			data.shortUrls.put(key, longUrl);
		}
		return AppServer.text(java.net.URLEncoder.encode("http://" + r.host + "/s/" + key, "UTF-8"));
	}
}
