/*
 * Stand-in for the app's server (part of the replacement in stubs/server): stamps and coins.
 * Owned stamps, the shop list, taste search and campaign, stamps bought or given with coins, gift history, the
 * coin price list, and Google Play receipts: a purchase counts only when it was registered with
 * registerPurchase (the server has no way to check Google's signature), so nothing gives coins
 * by itself. Stamp pictures are drawn from the stamp's id and frame, as the server holds no artwork.
 */
package appserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import appserver.AppServer.Reply;
import appserver.AppServer.Req;
import appserver.ServerData.User;

class ShopApi {
	static final int PUSH_STAMP_GIFT = 13;
	private static final Pattern STAMP_IMAGE = Pattern.compile("stamp/\\d{3}/\\d{3}/\\d{3}/stamp_(\\d{12})/(main|tab|\\d{2})\\.png");

	private final AppServer server;
	private final ServerData data;

	ShopApi(AppServer server) {
		this.server = server;
		this.data = server.data;
	}

	void register() {
		server.route("/stamp_list", this::stampList);
		server.route("/stamp_shop_list", this::stampShopList);
		server.route("/campaign", this::campaign);
		server.route("/presented_stamp", this::presentedStamp);
		server.route("/present_stamp", this::presentCheck);
		server.route("/buy_stamp", this::buyStamp);
		server.route("/gift_stamp", r -> gift(r, "purchaser_id", "receiver_id"));
		server.route("/present_history", this::presentHistory);
		server.route("/stamp_taste_list", this::stampTasteList);
		server.route("/price_list", this::priceList);
		server.plain("/purchase_verify", this::purchaseVerify);
		server.route("/purchase_result", this::purchaseResult);
	}

	/**
	 * The stamps presented to u that the app has not fetched yet. The presented_stamp fetch, whose
	 * answer the main screen shows, marks them seen; the login's copy does not.
	 */
	static JSONArray presented(ServerData data, User u, boolean markSeen) throws JSONException {
		JSONArray array = new JSONArray();
		List<JSONObject> list = data.presents.get(u.id);
		if (list == null) return array;
		for (JSONObject present : list) {
			if (present.optBoolean("seen")) continue;
			if (markSeen) present.put("seen", true);
			array.put(forApp(present));
		}
		return array;
	}

	private static JSONObject forApp(JSONObject present) throws JSONException {
		JSONObject copy = new JSONObject(present.toString());
		copy.remove("seen");
		return copy;
	}

	private JSONArray stamps(Iterable<Long> ids) {
		JSONArray array = new JSONArray();
		for (long id : ids) {
			JSONObject stamp = data.stamps.get(id);
			if (stamp != null) array.put(stamp);
		}
		return array;
	}

	/** The user's stamps; with stamp_id, that one stamp (the shop's campaign, a stamp tapped in a room). */
	private Reply stampList(Req r) throws JSONException {
		if (r.json.has("stamp_id")) {
			JSONObject stamp = data.stamps.get(r.json.optLong("stamp_id"));
			if (stamp == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such stamp"));
			return AppServer.json(AppServer.ok().put("data", stamp));
		}
		User u = server.user(r.json, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		return AppServer.json(AppServer.ok().put("data", stamps(u.stamps)));
	}

	/** Released stamps for the user's language region ("" is every region), newest first. */
	private Reply stampShopList(Req r) throws JSONException {
		return AppServer.json(AppServer.ok().put("data", new JSONArray(released(r))));
	}

	private List<JSONObject> released(Req r) {
		String region = AppServer.isJa(r.json.opt("locale")) ? "ja" : "en";
		List<JSONObject> stamps = new ArrayList<>();
		for (JSONObject stamp : data.stamps.values()) {
			String lang = stamp.optString("RegionLang");
			if (stamp.optBoolean("Released") && (lang.isEmpty() || lang.equals(region))) stamps.add(stamp);
		}
		return stamps;
	}

	private Reply campaign(Req r) throws JSONException {
		return AppServer.json(AppServer.ok().put("data", new JSONObject().put("campaignId", data.config.optLong("campaign_stamp_id", -1))));
	}

	private Reply presentedStamp(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		return AppServer.json(AppServer.ok().put("data", presented(data, u, true)));
	}

	/** A stamp bought with the giver's coins for a friend: 503 not on sale, 504 owned, 505 too few coins. */
	private Reply gift(Req r, String fromKey, String toKey) throws JSONException {
		User from = server.user(r.json, fromKey);
		User to = server.user(r.json, toKey);
		if (from == null || to == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		long stampId = r.json.optLong("stamp_id");
		Reply refused = refusal(from, to, stampId);
		if (refused != null) return refused;
		JSONObject stamp = data.stamps.get(stampId);
		from.coin -= stamp.optInt("priceJa");
		to.stamps.add(stampId);
		JSONObject present = new JSONObject(stamp.toString());
		present.put("presenterId", from.id).put("receiverId", to.id).put("presentAt", System.currentTimeMillis());
		data.presents.computeIfAbsent(to.id, k -> new java.util.ArrayList<>()).add(present);
		data.push(to.id, new JSONObject().put("post_type", PUSH_STAMP_GIFT).put("post_by", from.id).put("stamp_id", stampId));
		return AppServer.json(AppServer.ok().put("data", new JSONObject().put("restCoin", from.coin)));
	}

	/** Why from cannot buy the stamp for to (503 not on sale, 504 owned, 505 too few coins), or null. */
	private Reply refusal(User from, User to, long stampId) throws JSONException {
		JSONObject stamp = data.stamps.get(stampId);
		if (stamp == null || !stamp.optBoolean("Released")) return AppServer.json(AppServer.fail(AppServer.CANNOT_USE, "stamp not on sale"));
		if (to.stamps.contains(stampId)) return AppServer.json(AppServer.fail(AppServer.ALREADY_HAVE, "already owned"));
		if (from.coin < stamp.optInt("priceJa")) return AppServer.json(AppServer.fail(AppServer.COIN_NOT_ENOUGH, "not enough coins"));
		return null;
	}

	/** The gift screen's check before the user confirms a gift: the same refusals, and nothing moves. */
	private Reply presentCheck(Req r) throws JSONException {
		User from = server.user(r.json, "user_id");
		User to = server.user(r.json, "friend_id");
		if (from == null || to == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		Reply refused = refusal(from, to, r.json.optLong("stamp_id"));
		if (refused != null) return refused;
		return AppServer.json(AppServer.ok().put("data", new JSONObject().put("restCoin", from.coin)));
	}

	/** A stamp bought with the user's own coins; a free stamp costs none. */
	private Reply buyStamp(Req r) throws JSONException {
		User u = server.user(r.json, "user_id");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		long stampId = r.json.optLong("stamp_id");
		Reply refused = refusal(u, u, stampId);
		if (refused != null) return refused;
		u.coin -= data.stamps.get(stampId).optInt("priceJa");
		u.stamps.add(stampId);
		return AppServer.json(AppServer.ok().put("data", new JSONObject().put("restCoin", u.coin)));
	}

	/** user_type 0: stamps the user received; 1: stamps the user gave. */
	private Reply presentHistory(Req r) throws JSONException {
		long userId = r.json.optLong("user_id");
		boolean sent = r.json.optInt("user_type") == 1;
		JSONArray array = new JSONArray();
		for (List<JSONObject> list : data.presents.values()) {
			for (JSONObject present : list) {
				long who = present.optLong(sent ? "presenterId" : "receiverId");
				if (who == userId) array.put(forApp(present));
			}
		}
		return AppServer.json(AppServer.ok().put("data", array));
	}

	/** Released stamps for the user's language region of the same taste or by the same author. */
	private Reply stampTasteList(Req r) throws JSONException {
		String taste = r.json.optString("taste");
		String author = r.json.optString("author");
		JSONArray array = new JSONArray();
		for (JSONObject stamp : released(r)) {
			if ((!taste.isEmpty() && taste.equals(stamp.optString("taste"))) || (!author.isEmpty() && author.equals(stamp.optString("author")))) array.put(stamp);
		}
		return AppServer.json(AppServer.ok().put("data", array));
	}

	private Reply priceList(Req r) throws JSONException {
		return AppServer.json(AppServer.ok().put("data", new JSONArray(data.products)));
	}

	/** 1 when the signed purchase data is one the server knows for that product, else 0. */
	private Reply purchaseVerify(Req r) {
		ServerData.Purchase p = data.purchases.get(r.json.optString("signed_data"));
		if (p == null || !p.productId.equals(r.json.optString("item_id"))) return AppServer.text("0");
		p.verified = true;
		return AppServer.text("1");
	}

	/** Adds the product's coins for a verified purchase, once; answers the user with the new coins. */
	private Reply purchaseResult(Req r) throws JSONException {
		User u = server.user(r.json, "userId");
		String productId = r.json.optString("productId");
		if (u == null) return AppServer.json(AppServer.fail(AppServer.NOT_FOUND, "no such user"));
		for (ServerData.Purchase p : data.purchases.values()) {
			if (p.userId == u.id && p.productId.equals(productId) && p.verified && !p.credited) {
				for (JSONObject product : data.products) {
					if (product.optString("product_id_android").equals(productId)) u.coin += product.optInt("coin");
				}
				p.credited = true;
				return AppServer.json(AppServer.ok().put("data", u.toJson(true)));
			}
		}
		return AppServer.json(AppServer.fail(AppServer.NOT_ALLOWED, "no verified purchase"));
	}

	/** A stamp picture (main, tab or a frame), drawn once and kept with the other images. */
	static byte[] stampImage(ServerData data, String path) throws IOException {
		Matcher m = STAMP_IMAGE.matcher(path);
		if (!m.matches()) return null;
		long id = Long.parseLong(m.group(1));
		if (!data.stamps.containsKey(id)) return null;
		int size = m.group(2).equals("tab") ? 48 : 120;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((id * 37 % 360) / 360f, 0.6f, 0.9f));
		g.fillOval(2, 2, size - 4, size - 4);
		String part = m.group(2);
		int frame = part.equals("main") ? 0 : part.equals("tab") ? 1 : Integer.parseInt(part);
		g.setColor(Color.DARK_GRAY);
		g.fillRect(size / 4, size / 2 - 2, Math.min(size / 2, 4 + frame * 6), 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		data.images.put(path, out.toByteArray());
		return out.toByteArray();
	}
}
