/*
 * Stand-in for the app's server: a small working replacement on the JDK's com.sun.net.httpserver.
 * It serves what the app's request layer (app.net) calls: the JSON API under /api/ (the app posts
 * "json=<payload>" and gets back the URL-encoded JSON its callbacks parse), plain texts and the
 * server lists, multipart image and log uploads, stored images under /img/, pages under /page/ and
 * short links under /s/; and the P2P engine's server (EngineServer), which its server lists name.
 * The state lives in ServerData. The app is pointed at it with the system property app.server.url
 * (see app.net.ApiEndpoints).
 * Run on its own: mvn -q test-compile exec:java@app-server [-Dserver.port=18080] [-Dserver.seed=file.json]
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request goes from handle through read, which builds a Req, to dispatch, which picks a handler
 * by path prefix. Every handler runs under a lock on data and returns a Reply that handle writes
 * out. The JSON endpoints come from AccountApi, FriendApi, RoomApi, ShopApi and InfoApi, which add
 * themselves through route and plain.
 */
public class AppServer {

	/** One request as the handlers see it. */
	public static class Req {
		public String method;
		public String path;
		/**
		 * The Host header as sent, or null when the request has none. Handlers build absolute
		 * links from it.
		 */
		public String host;
		/**
		 * Decoded query parameters. Pairs without a name or without an equals sign are dropped.
		 */
		public Map<String, String> query = new HashMap<>();
		/**
		 * Starts as an empty object, so handlers read it without a null check. It stays empty for
		 * multipart requests, whose fields go to params and files.
		 */
		public JSONObject json = new JSONObject();
		public final Map<String, String> params = new LinkedHashMap<>();
		/**
		 * Keyed by file name, so of two parts with the same file name only the last is kept.
		 */
		public final Map<String, byte[]> files = new LinkedHashMap<>();
		public String authorization;
	}

	/** One answer: status, content type and body. */
	public static class Reply {
		public final int status;
		public final String type;
		public final byte[] body;
		/**
		 * Set only for redirects; handle sends it as the Location header.
		 */
		public final String location;

		public Reply(int status, String type, byte[] body, String location) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.location = location;
		}
	}

	public interface Api {
		Reply handle(Req req) throws Exception;
	}

	// error codes the app's callbacks tell apart
	public static final int FORCE_UPDATE = 102;
	public static final int MAINTENANCE = 103;
	public static final int LOGIN_ERROR = 201;
	public static final int LOGIN_ID_TAKEN = 202;
	public static final int WRONG_PASSWORD = 206;
	public static final int AUTH_FAILED = 208;
	public static final int NO_PRIVATE_ROOM = 301;
	public static final int ROOM_INVALID = 303;
	public static final int NOT_ALLOWED = 403;
	public static final int NOT_FOUND = 404;
	public static final int CANNOT_USE = 503;
	public static final int ALREADY_HAVE = 504;
	public static final int COIN_NOT_ENOUGH = 505;
	public static final int UNKNOWN_PACKAGE = 1301;

	public final ServerData data;
	public final EngineServer engineServer;
	private final HttpServer http;
	/**
	 * Keys are the path after /api with its leading slash, for example /check_version.
	 */
	private final Map<String, Api> routes = new HashMap<>();
	private final Map<String, Api> plainRoutes = new HashMap<>();

	public AppServer(int port, JSONObject seed) throws IOException, JSONException {
		data = new ServerData(seed);
		new AccountApi(this).register();
		new FriendApi(this).register();
		new RoomApi(this).register();
		new ShopApi(this).register();
		new InfoApi(this).register();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		engineServer = new EngineServer(http.getAddress().getPort(), data);
		// The engine server's name goes in both server lists that replies carry.
		data.servers.put(engineServer.name());
		data.altServers.put(engineServer.name());
	}

	private void listen() {
		// Nothing is served until listen runs; the constructor only binds.
		http.start();
		engineServer.start();
	}

	/** Starts a server with the built-in seed on the given port (0 picks a free one). */
	public static AppServer start(int port) throws IOException, JSONException {
		AppServer server = new AppServer(port, new JSONObject(SeedData.JSON));
		server.listen();
		return server;
	}

	public void stop() {
		// Stops at once, without waiting for exchanges in progress.
		http.stop(0);
		engineServer.stop();
	}

	/** The value for the app's app.server.url setting. */
	public String url() {
		// Reads the bound port, so with port 0 it gives the port actually chosen.
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/**
	 * Records a Google Play purchase as if the store had confirmed it: only then does the server
	 * accept its receipt and add the product's coins. For tests; nothing else calls it.
	 */
	public void registerPurchase(long userId, String productId, String signedData) {
		// Locks data as handle does, because a test calls this from its own thread while requests
		// may be running.
		synchronized (data) {
			ServerData.Purchase p = new ServerData.Purchase();
			p.userId = userId;
			p.productId = productId;
			p.orderData = signedData;
			data.purchases.put(signedData, p);
		}
	}

	/** A JSON endpoint: version, maintenance and login are checked before the handler runs. */
	void route(String path, Api api) {
		routes.put(path, api);
	}

	/** An endpoint whose reply is not the JSON envelope (texts, lists, uploads, plain codes). */
	void plain(String path, Api api) {
		plainRoutes.put(path, api);
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req req = read(ex);
			// The request is read and parsed outside the lock, and only dispatch holds it. Two
			// handlers therefore never run at the same time.
			synchronized (data) {
				reply = dispatch(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
		}
		ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=UTF-8");
		if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
		// A 401 also asks the client for Basic authentication.
		if (reply.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"upload\"");
		// -1 tells HttpExchange that there is no body; 0 would mean a chunked body of unknown
		// length.
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		}
		ex.close();
	}

	private Reply dispatch(Req req) throws Exception {
		String path = req.path;
		if (path.startsWith("/api/")) {
			// Keeps the slash: /api/send_sms becomes /send_sms, the key used by route and plain.
			String name = path.substring(4);
			Api plainApi = plainRoutes.get(name);
			// Plain routes are tried first and skip gate, so a path registered in both maps is
			// never gated.
			if (plainApi != null) return plainApi.handle(req);
			Api api = routes.get(name);
			// An unknown endpoint gets an HTTP 404 text, not the JSON envelope.
			if (api == null) return status(404, "no such endpoint: " + name);
			JSONObject refused = gate(req);
			if (refused != null) return json(refused);
			return api.handle(req);
		}
		if (path.startsWith("/img/")) {
			byte[] image = data.images.get(path.substring(5));
			// Stored uploads come first; otherwise ShopApi may supply a stamp image for the name.
			if (image == null) image = ShopApi.stampImage(data, path.substring(5));
			return image == null ? status(404, "no such image") : new Reply(200, "application/octet-stream", image, null);
		}
		if (path.startsWith("/page/")) {
			return InfoApi.page(this, path.substring(6));
		}
		if (path.startsWith("/s/")) {
			String target = data.shortUrls.get(path.substring(3));
			// A redirect with an empty body; the target goes in Location.
			return target == null ? status(404, "no such link") : new Reply(302, "text/plain", new byte[0], target);
		}
		return status(404, "not found");
	}

	/** Maintenance, forced update and login checks shared by every JSON endpoint. */
	private JSONObject gate(Req r) throws JSONException {
		JSONObject req = r.json;
		JSONObject config = data.config;
		// The checks run in the order maintenance, version, login. The first failure is answered
		// and the handler does not run.
		if (config.optBoolean("maintenance")) return fail(MAINTENANCE, "maintenance");
		int minVersion = config.optInt("min_version");
		// A request without version is never forced to update. A config without min_version reads
		// as 0, which lets every version through.
		if (req.has("version") && req.optInt("version") < minVersion) {
			JSONObject reply = fail(FORCE_UPDATE, "update required");
			String url = config.optString("update_url");
			reply.put("data", new JSONObject().put("url", url.startsWith("/") ? "http://" + r.host + url : url));
			return reply;
		}
		String loginId = req.optString("login_id", "");
		String loginPassword = req.optString("login_password", "");
		// The login check runs only when both fields are non-empty, so a request with neither
		// field passes. authPassword's password field is not looked at here.
		if (!loginId.isEmpty() && !loginPassword.isEmpty()) {
			ServerData.User u = data.byLoginId(loginId);
			if (u == null || !u.password.equals(loginPassword)) return fail(AUTH_FAILED, "authentication failed");
		}
		return null;
	}

	// ---- request reading ----

	private static Req read(HttpExchange ex) throws IOException, JSONException {
		Req req = new Req();
		req.method = ex.getRequestMethod();
		req.path = ex.getRequestURI().getPath();
		req.host = ex.getRequestHeaders().getFirst("Host");
		req.authorization = ex.getRequestHeaders().getFirst("Authorization");
		String rawQuery = ex.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			// eq > 0 drops pairs with no = and pairs with an empty name such as =x.
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) req.query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		byte[] body = readAll(ex.getRequestBody());
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			// The boundary is taken as everything after boundary= in the header.
			readMultipart(req, body, contentType.substring(contentType.indexOf("boundary=") + 9));
		} else if (body.length > 0) {
			// An empty body that is not multipart leaves json as the empty object.
			req.json = payload(new String(body, StandardCharsets.UTF_8));
		}
		return req;
	}

	/**
	 * The app posts "json=" and the JSON text as it is (not form-encoded), or the JSON in Base64
	 * where it encodes the payload first; "no_data" stands for an empty request.
	 */
	static JSONObject payload(String body) throws JSONException {
		// A body of json= followed by JSON text is parsed as it is. Base64 text after json= is
		// decoded first.
		String text = body.startsWith("json=") ? body.substring(5) : body;
		text = text.trim();
		if (text.startsWith("{")) return new JSONObject(text);
		if (text.isEmpty() || text.equals("no_data")) return new JSONObject();
		// Maps the text back to the standard Base64 alphabet. A space stands for a + that form
		// decoding turned into a space, and - and _ are the URL-safe forms of + and /. The MIME
		// decoder skips line breaks and other characters outside the alphabet.
		byte[] decoded = Base64.getMimeDecoder().decode(text.replace(' ', '+').replace('-', '+').replace('_', '/'));
		return new JSONObject(new String(decoded, StandardCharsets.UTF_8));
	}

	private static void readMultipart(Req req, byte[] body, String boundary) {
		// ISO-8859-1 maps every byte to one char and back, so file bytes survive the string
		// handling and indices are byte offsets.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = text.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			// A delimiter followed by -- is the closing one.
			if (text.startsWith("--", start)) break;
			int headerEnd = text.indexOf("\r\n\r\n", start);
			// A part's content ends at the CRLF before the next delimiter; that CRLF belongs to
			// the delimiter, not to the content.
			int next = text.indexOf("\r\n" + delimiter, headerEnd);
			// A malformed body stops the scan and keeps the parts read so far.
			if (headerEnd < 0 || next < 0) break;
			String headers = text.substring(start, headerEnd);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			byte[] content = text.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			// A part with a filename is stored as a file even if it also has a name. Other named
			// parts are text fields, decoded as UTF-8.
			if (fileName != null) req.files.put(fileName, content);
			else if (name != null) req.params.put(name, new String(content, StandardCharsets.UTF_8));
			// Skips the CRLF so that pos lands on the next delimiter.
			pos = next + 2;
		}
	}

	private static String attribute(String headers, String key) {
		// The leading space or semicolon keeps name from matching inside filename. In form-data;
		// name="f"; filename="a.png" the search for name finds only f.
		String marker = " " + key + "=\"";
		int i = headers.indexOf(marker);
		if (i < 0) marker = ";" + key + "=\"";
		i = headers.indexOf(marker);
		if (i < 0) return null;
		int end = headers.indexOf('"', i + marker.length());
		return headers.substring(i + marker.length(), end);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	// ---- replies ----

	static JSONObject ok() throws JSONException {
		// flag 0 with error_code 0 marks success; fail sets flag 1 and the given code.
		return new JSONObject().put("ret", new JSONObject().put("flag", 0).put("error_code", 0).put("message", ""));
	}

	static JSONObject fail(int code, String message) throws JSONException {
		return new JSONObject().put("ret", new JSONObject().put("flag", 1).put("error_code", code).put("message", message));
	}

	/** The JSON envelope, URL-encoded as the app's callbacks decode it. */
	static Reply json(JSONObject reply) {
		try {
			// URLEncoder turns spaces into + and other reserved characters into %XX escapes.
			return text(URLEncoder.encode(reply.toString(), "UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static Reply text(String body) {
		return new Reply(200, "text/plain", body.getBytes(StandardCharsets.UTF_8), null);
	}

	static Reply status(int status, String message) {
		return new Reply(status, "text/plain", message.getBytes(StandardCharsets.UTF_8), null);
	}

	/** The user a request acts for: its user_id (or the given key). */
	ServerData.User user(JSONObject req, String key) {
		// A missing or non-numeric key gives the id -1. An id with no user makes the lookup return
		// null.
		return data.users.get(req.optLong(key, -1));
	}

	/** Comma-separated ids as the app sends them ("3,7", a number, or "[3,7]"). */
	static long[] ids(Object value) {
		if (value == null) return new long[0];
		// Brackets are stripped and the rest is split on commas. "[3, 7]" and "3,7" give {3, 7},
		// "5" gives {5}, and null or "[]" give an empty array. An empty part or a part that is not
		// a number throws NumberFormatException.
		String text = String.valueOf(value).replace("[", "").replace("]", "").trim();
		if (text.isEmpty()) return new long[0];
		String[] parts = text.split(",");
		long[] ids = new long[parts.length];
		for (int i = 0; i < parts.length; i++) ids[i] = Long.parseLong(parts[i].trim());
		return ids;
	}

	/** "[1,2]" as the app reads id lists out of strings. */
	static String idList(Iterable<Long> ids) {
		StringBuilder b = new StringBuilder("[");
		for (long id : ids) {
			// A length of 1 means only [ so far, so no comma goes before the first id. No ids
			// gives [].
			if (b.length() > 1) b.append(',');
			b.append(id);
		}
		return b.append(']').toString();
	}

	static boolean isJa(Object locale) {
		String text = String.valueOf(locale);
		// null becomes the text null and so is not ja.
		return text.startsWith("ja") || text.equals("37");
	}

	public static void main(String[] args) throws Exception {
		// server.port wins over the first argument, which wins over 18080.
		int port = Integer.parseInt(System.getProperty("server.port", args.length > 0 ? args[0] : "18080"));
		String seedFile = System.getProperty("server.seed");
		String seed = seedFile != null ? new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8) : SeedData.JSON;
		AppServer server = new AppServer(port, new JSONObject(seed));
		server.listen();
		System.out.println("App server replacement on " + server.url() + ", engine server on udp " + server.engineServer.name()
				+ " (start the app with -Dapp.server.url=" + server.url() + ")");
		// Joining the current thread never returns, so main blocks while the servers keep
		// answering requests.
		Thread.currentThread().join();
	}
}
