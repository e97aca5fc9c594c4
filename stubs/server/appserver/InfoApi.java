/*
 * Stand-in for the app's server (part of the replacement in stubs/server): information and files.
 * Terms and privacy texts, web pages and invitation pages, the P2P server lists, news and FAQ,
 * image and crash-log uploads, and reports on users and rooms with the logs members send for them.
 */
package appserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import appserver.AppServer.Reply;
import appserver.AppServer.Req;
import appserver.ServerData.Report;
import appserver.ServerData.User;

class InfoApi {
	private final AppServer server;
	private final ServerData data;

	InfoApi(AppServer server) {
		this.server = server;
		this.data = server.data;
	}

	void register() {
		for (String name : new String[] {"terms", "terms_ja", "privacy", "privacy_ja"}) {
			server.plain("/text/" + name, r -> AppServer.text(data.texts.optString(name)));
		}
		server.plain("/server_list", r -> serverList(data.servers));
		server.plain("/alt_server_list", r -> serverList(data.altServers));
		server.route("/news_list", r -> byLanguage(data.news, r.json.opt("locale")));
		server.route("/faq_list", r -> byLanguage(data.faq, r.json.opt("locale")));
		server.plain("/upload_image", r -> upload(r, "uploads2/"));
		server.plain("/upload_image_dev", r -> upload(r, "uploads/"));
		server.plain("/upload_exception", this::uploadException);
		server.route("/report", this::report);
		server.route("/report_image_check", this::reportImageCheck);
		server.route("/report_post", this::reportPost);
	}

	private static Reply serverList(JSONArray names) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < names.length(); i++) list.put(new JSONObject().put("name", names.getString(i)));
		return AppServer.text(new JSONObject().put("ret", 200).put("list", list).toString());
	}

	/** Items in the user's language (Japanese or the default one). */
	private static Reply byLanguage(JSONArray items, Object locale) throws JSONException {
		String lang = AppServer.isJa(locale) ? "ja" : "en";
		JSONArray out = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.optString("lang").equals(lang)) out.put(item);
		}
		return AppServer.json(AppServer.ok().put("data", out));
	}

	/** A page from the seed, or the page an invitation link leads to. */
	static Reply page(AppServer server, String name) throws JSONException {
		ServerData data = server.data;
		String html = data.pages.optString(name, null);
		if (html == null && name.startsWith("invite/")) {
			String code = name.substring(name.lastIndexOf('/') + 1);
			for (User u : data.users.values()) {
				if (code.equals(u.inviteCode)) {
					html = data.pages.optString("invite").replace("{name}", escape(u.name)).replace("{code}", escape(code));
				}
			}
		}
		if (html == null) return AppServer.status(404, "no such page");
		return new Reply(200, "text/html", html.getBytes(StandardCharsets.UTF_8), null);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** With an upload password set, uploads need it (user "uploader", HTTP Basic). */
	private boolean authorized(Req r) {
		String password = data.config.optString("upload_password");
		if (password.isEmpty()) return true;
		String expected = "Basic " + Base64.getEncoder().encodeToString(("uploader:" + password).getBytes(StandardCharsets.UTF_8));
		return expected.equals(r.authorization);
	}

	/** Stores the uploaded image under its file name; answers its path below the image address. */
	private Reply upload(Req r, String folder) throws JSONException {
		if (!authorized(r)) return AppServer.status(401, "authorization required");
		if (r.files.isEmpty()) return AppServer.text(new JSONObject().put("ret", 400).put("error_msg", "no file").toString());
		Map.Entry<String, byte[]> file = r.files.entrySet().iterator().next();
		String name = file.getKey().replace("/", "_");
		data.images.put(folder + name, file.getValue());
		return AppServer.text(new JSONObject().put("ret", 200).put("img_url", "/" + folder + name).toString());
	}

	private Reply uploadException(Req r) throws JSONException {
		if (!authorized(r)) return AppServer.status(401, "authorization required");
		if (r.files.isEmpty()) return AppServer.text(new JSONObject().put("ret", 400).put("error_msg", "no file").toString());
		data.exceptionLogs.putAll(r.files);
		return AppServer.text(new JSONObject().put("ret", 200).toString());
	}

	/** Files a report; with an image ("murphy") it also answers the id the image goes under. */
	private Reply report(Req r) throws JSONException {
		JSONObject q = r.json;
		User u = server.user(q, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		Report report = new Report();
		report.id = data.nextReportId++;
		report.userId = u.id;
		report.reportedUser = q.optLong("reported_user_id", -1);
		report.reportedRoom = q.optLong("reported_room_id", -1);
		report.type = q.optInt("report_type");
		report.at = System.currentTimeMillis();
		JSONObject d = new JSONObject().put("report_id", report.id);
		if (q.optBoolean("with_murphy")) {
			report.murphyId = report.id;
			d.put("murphy_id", report.murphyId);
		}
		data.reports.add(report);
		return AppServer.json(AppServer.ok().put("data", d));
	}

	/** The image check result of a reported room's picture, kept with that room's latest report. */
	private Reply reportImageCheck(Req r) throws JSONException {
		long roomId = r.json.optLong("room_id");
		Report target = null;
		for (Report report : data.reports) if (report.reportedRoom == roomId) target = report;
		if (target == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no report on this room"));
		target.imageChecks.add(r.json);
		return AppServer.json(AppServer.ok());
	}

	/** A post a member sends for a report on the room. */
	private Reply reportPost(Req r) throws JSONException {
		long reportId = r.json.optLong("report_id");
		for (Report report : data.reports) {
			if (report.id == reportId) {
				report.posts.add(r.json);
				return AppServer.json(AppServer.ok());
			}
		}
		return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such report"));
	}
}
