package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** J09–J12, J05: SMS code, login ID registration, login and the version gate, through app.net. */
public class AccountServerTest {
	private static AppServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.get();
	}

	private static ResultData ret(JSONObject reply) throws Exception {
		return ResultData.fromJSON(reply.getJSONObject("ret"));
	}

	@Test
	public void smsCodeThenLoginIdRegistrationThenLogin() throws Exception {
		String session = TestServer.postRaw(ApiEndpoints.sendSms, new JSONObject().put("to_number", "+81901111").toString());
		List<appserver.ServerData.Outgoing> sms = server.data.outgoing("sms");
		String code = sms.get(sms.size() - 1).data.getString("code");
		assertEquals("1", TestServer.postRaw(ApiEndpoints.VERIFY_SMS, new JSONObject().put("to_number", session).put("content", "x" + code).toString()));
		assertEquals("0", TestServer.postRaw(ApiEndpoints.VERIFY_SMS, new JSONObject().put("to_number", session).put("content", code).toString()));
		assertEquals("1", TestServer.postRaw(ApiEndpoints.VERIFY_SMS, new JSONObject().put("to_number", session).put("content", code).toString()));

		assertEquals(0, ret(TestServer.post(ApiEndpoints.CHECK_LOGIN_ID, new JSONObject().put("login_id", "alice01"))).getFlag());
		JSONObject registered = TestServer.post(ApiEndpoints.LOGIN_ID_AUTH, new JSONObject().put("login_id", "alice01")
				.put("password", TestServer.md5("12345678")).put("phone_number", "h:alice").put("uuid", "device-1"));
		long userId = UserData.fromJSON(registered.getJSONObject("data")).getId();
		assertFalse(registered.getJSONObject("data2").getString("sqlite_pass").isEmpty());
		assertEquals(202, ret(TestServer.post(ApiEndpoints.CHECK_LOGIN_ID, new JSONObject().put("login_id", "alice01"))).getError_code());
		TestServer.post(ApiEndpoints.REGIST_NAME, new JSONObject().put("login_id", "alice01").put("name", "Alice"));

		JSONObject login = new JSONObject().put("login_id", "alice01").put("password", TestServer.md5("12345678")).put("uuid", "device-1").put("uuid_check", true);
		JSONObject start = TestServer.post(ApiEndpoints.authPassword, login);
		UserData me = UserData.fromJSON(start.getJSONObject("main_user"));
		assertEquals(userId, me.getId());
		assertEquals("Alice", me.getName());
		assertEquals(0, start.getJSONArray("friend_user").length());

		assertEquals(201, ret(TestServer.post(ApiEndpoints.authPassword, new JSONObject(login.toString()).put("password", TestServer.md5("87654321")))).getError_code());
		// another phone logged in since: the saved login of this one is refused
		assertEquals(0, ret(TestServer.post(ApiEndpoints.authPassword, new JSONObject().put("login_id", "alice01").put("password", TestServer.md5("12345678")).put("uuid", "device-2"))).getFlag());
		assertEquals(207, ret(TestServer.post(ApiEndpoints.authPassword, login)).getError_code());
	}

	@Test
	public void versionCheckAnswersUpdateMaintenanceAndLoginFailure() throws Exception {
		JSONObject check = new JSONObject().put("os", 0).put("version", 5).put("user_id", -1);
		assertEquals(0, ret(TestServer.post(ApiEndpoints.checkVersion, check)).getFlag());
		JSONObject config = server.data.config;
		try {
			config.put("min_version", 6);
			JSONObject update = TestServer.post(ApiEndpoints.checkVersion, check);
			assertEquals(102, ret(update).getError_code());
			assertTrue(update.getJSONObject("data").getString("url").startsWith("http"));
			config.put("min_version", 0).put("maintenance", true);
			assertEquals(103, ret(TestServer.post(ApiEndpoints.checkVersion, check)).getError_code());
		} finally {
			config.put("min_version", 0).put("maintenance", false);
		}
		JSONObject badLogin = new JSONObject(check.toString()).put("login_id", "nobody").put("login_password", TestServer.md5("x"));
		assertEquals(208, ret(TestServer.post(ApiEndpoints.checkVersion, badLogin)).getError_code());
	}
}
