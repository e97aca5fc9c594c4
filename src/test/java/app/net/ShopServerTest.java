package app.net;

import static org.junit.Assert.assertEquals;

import appserver.AppServer;

import com.veldevo.welvorix.core.GpMaster;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** J100–J104: coins come only from a confirmed purchase, once; gifts spend them. */
public class ShopServerTest {
	private static AppServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.get();
	}

	private static long register(String loginId) throws Exception {
		JSONObject reply = TestServer.post(ApiEndpoints.LOGIN_ID_AUTH, new JSONObject().put("login_id", loginId)
				.put("password", TestServer.md5("pw")).put("phone_number", "h:" + loginId).put("uuid", loginId));
		return UserData.fromJSON(reply.getJSONObject("data")).getId();
	}

	private static int error(JSONObject reply) throws Exception {
		return ResultData.fromJSON(reply.getJSONObject("ret")).getError_code();
	}

	@Test
	public void purchaseCreditsCoinsOnceAndGiftSpendsThem() throws Exception {
		long ivy = register("ivy05"), jack = register("jack05");
		GpMaster[] products = GpMaster.fromJSONArray(TestServer.post(ApiEndpoints.PRICE_LIST, new JSONObject().put("user_id", ivy)).getJSONArray("data"));
		String product = products[0].getProduct_id_android();
		JSONObject gift = new JSONObject().put("purchaser_id", ivy).put("receiver_id", jack).put("stamp_id", 2);
		assertEquals(505, error(TestServer.post(ApiEndpoints.giftEndpoint, gift)));

		JSONObject receipt = new JSONObject().put("item_id", product).put("signed_data", "order-ivy-1").put("signature", "sig");
		JSONObject result = new JSONObject().put("userId", ivy).put("productId", product);
		assertEquals("0", TestServer.postRaw(ApiEndpoints.PURCHASE_VERIFY, receipt.toString()));
		assertEquals(403, error(TestServer.post(ApiEndpoints.PURCHASE_RESULT, result)));

		server.registerPurchase(ivy, product, "order-ivy-1");
		assertEquals("1", TestServer.postRaw(ApiEndpoints.PURCHASE_VERIFY, receipt.toString()));
		UserData paid = UserData.fromJSON(TestServer.post(ApiEndpoints.PURCHASE_RESULT, result).getJSONObject("data"));
		assertEquals(products[0].getCoin(), paid.getCoin());
		assertEquals(403, error(TestServer.post(ApiEndpoints.PURCHASE_RESULT, result)));

		assertEquals(503, error(TestServer.post(ApiEndpoints.giftEndpoint, new JSONObject(gift.toString()).put("stamp_id", 5))));
		JSONObject given = TestServer.post(ApiEndpoints.giftEndpoint, gift);
		assertEquals(products[0].getCoin() - 100, given.getJSONObject("data").getLong("restCoin"));
		assertEquals(504, error(TestServer.post(ApiEndpoints.giftEndpoint, gift)));

		StampData[] presented = StampData.fromJSONArray(TestServer.post(ApiEndpoints.presentedStamp, new JSONObject().put("user_id", jack)).getJSONArray("data"));
		assertEquals(ivy, presented[0].getPresenterId());
		assertEquals(0, TestServer.post(ApiEndpoints.presentedStamp, new JSONObject().put("user_id", jack)).getJSONArray("data").length());
		assertEquals(2, StampData.fromJSONArray(TestServer.post(ApiEndpoints.STAMP_LIST, new JSONObject().put("user_id", jack)).getJSONArray("data"))[0].getId());
		assertEquals(1, TestServer.post(ApiEndpoints.PRESENT_HISTORY, new JSONObject().put("user_id", ivy).put("user_type", 1)).getJSONArray("data").length());
	}
}
