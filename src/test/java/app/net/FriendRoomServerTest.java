package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** J20/J30/J31/J33 friends and J40/J43–J49 rooms, through app.net and the app's data classes. */
public class FriendRoomServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.get();
	}

	private static long register(String loginId) throws Exception {
		JSONObject reply = TestServer.post(ApiEndpoints.LOGIN_ID_AUTH, new JSONObject().put("login_id", loginId)
				.put("password", TestServer.md5("pw" + loginId)).put("phone_number", "h:" + loginId).put("uuid", loginId));
		return UserData.fromJSON(reply.getJSONObject("data")).getId();
	}

	private static JSONObject as(String loginId, JSONObject body) throws Exception {
		return body.put("login_id", loginId).put("login_password", TestServer.md5("pw" + loginId));
	}

	private static int error(JSONObject reply) throws Exception {
		return ResultData.fromJSON(reply.getJSONObject("ret")).getError_code();
	}

	@Test
	public void requestAnsweredBecomesFriendshipAndBlockStopsRequests() throws Exception {
		long bob = register("bob02"), carol = register("carol02"), dave = register("dave02");
		TestServer.post(ApiEndpoints.ADD_FRIEND, as("bob02", new JSONObject().put("user_id", bob).put("friend_id", carol)));
		JSONObject carolList = TestServer.post(ApiEndpoints.friendList, new JSONObject().put("user_id", carol).put("index", 0));
		assertEquals(bob, UserData.fromJSONArray(carolList.getJSONArray("data2"))[0].getId());
		assertEquals(0, carolList.getJSONArray("data").length());

		TestServer.post(ApiEndpoints.ADD_FRIEND, as("carol02", new JSONObject().put("user_id", carol).put("friend_id", bob)));
		JSONObject bobList = TestServer.post(ApiEndpoints.friendList, new JSONObject().put("user_id", bob).put("index", 0));
		assertEquals(carol, UserData.fromJSONArray(bobList.getJSONArray("data"))[0].getId());
		assertEquals(0, bobList.getJSONArray("data2").length());

		TestServer.post(ApiEndpoints.BLOCK_USER, new JSONObject().put("user_id", carol).put("target_id", dave).put("block", true));
		TestServer.post(ApiEndpoints.ADD_FRIEND, new JSONObject().put("user_id", dave).put("friend_id", carol));
		carolList = TestServer.post(ApiEndpoints.friendList, new JSONObject().put("user_id", carol).put("index", 0));
		assertEquals(0, carolList.getJSONArray("data2").length());
		assertEquals("[" + dave + "]", carolList.getJSONObject("data3").getString("blocks"));

		// coins are told only to the user who asks
		JSONArray users = TestServer.post(ApiEndpoints.userInfo, as("bob02", new JSONObject().put("user_id", bob + "," + carol))).getJSONArray("data");
		assertTrue(users.getJSONObject(0).has("coin"));
		assertFalse(users.getJSONObject(1).has("coin"));
	}

	@Test
	public void roomCreatedJoinedSearchedAndLeft() throws Exception {
		long erin = register("erin03"), frank = register("frank03");
		JSONObject created = TestServer.post(ApiEndpoints.SET_ROOM, as("erin03", new JSONObject().put("id_text", "777001").put("name", "Jazz")
				.put("gist", "Late jazz").put("openness", 0).put("capacity", 10).put("room_tag", "music jazz")));
		RoomData room = RoomData.fromJSON(created.getJSONObject("data"));
		TestServer.post(ApiEndpoints.SET_ROOM_MEMBERS, new JSONObject().put("room_id", room.getId()).put("user_id", erin).put("entrance", 0)
				.put("host_id", "" + erin).put("guest_id", "" + frank).put("beast_id", ""));

		DetailRoomData[] franksRooms = DetailRoomData.fromJSONArray(TestServer.post(ApiEndpoints.roomList, new JSONObject().put("user_id", frank).put("index", 0)).getJSONArray("data"));
		assertEquals(room.getId(), franksRooms[0].getId());
		assertEquals(0, franksRooms[0].getPosition());
		JSONObject info = TestServer.post(ApiEndpoints.ROOM_INFO, new JSONObject().put("room_id", room.getId()).put("mode", 1));
		assertEquals(erin, UserData.fromJSONArray(info.getJSONArray("hosts"))[0].getId());
		assertEquals(frank, UserData.fromJSONArray(info.getJSONArray("guests"))[0].getId());
		assertEquals("music jazz", TestServer.post(ApiEndpoints.ROOM_TAGS, new JSONObject().put("room_id", "" + room.getId()).put("tag_type", 0)).getJSONObject("data").getString("" + room.getId()));
		assertEquals(1, TestServer.post(ApiEndpoints.PUBLIC_ROOM_SEARCH, new JSONObject().put("room_id", room.room_code).put("user_id", frank)).getJSONArray("data").length());

		// a guest's "delete" leaves the room; a second try by a non-member comes back as 403 with the room
		TestServer.post(ApiEndpoints.ROOM_EXIT, new JSONObject().put("room_id", "" + room.getId()).put("user_id", frank).put("mode", 1));
		JSONObject again = TestServer.post(ApiEndpoints.ROOM_EXIT, new JSONObject().put("room_id", "" + room.getId()).put("user_id", frank).put("mode", 0));
		assertEquals(403, error(again));
		assertEquals(room.getId(), DetailRoomData.fromJSONArray(again.getJSONArray("data"))[0].getId());
		assertEquals(1, TestServer.post(ApiEndpoints.ROOM_BY_ID, new JSONObject().put("room_id", room.getId()).put("user_id", erin)).getJSONObject("data").getInt("position"));
	}

	@Test
	public void privateRoomIsFoundOnceCreated() throws Exception {
		long gina = register("gina04"), hank = register("hank04");
		JSONObject ask = new JSONObject().put("user_id", gina).put("friend_id", hank);
		assertEquals(301, error(TestServer.post(ApiEndpoints.friendRequest, ask)));
		TestServer.post(ApiEndpoints.SET_ROOM, as("gina04", new JSONObject().put("id_text", "880001").put("name", gina + "," + hank).put("openness", 2)));
		RoomData room = RoomData.fromJSON(TestServer.post(ApiEndpoints.friendRequest, ask).getJSONObject("data"));
		assertEquals("880001", room.getIdText());
	}
}
