/*
 * Runs the room-settings save flow. setRoom builds a RoomData from form values, checks them with
 * validateInput, and gets a net id: WelvorixLogic is asked for one for a new room, and the id text
 * is parsed for an existing room. sendRoomInfo then posts the room. A successful post moves
 * through sendRoomMembers and uploadRoomIcon and ends in sendSettings, which shows the saved room
 * and, for an update, broadcasts a settings packet. The shared sending flag blocks a new setRoom
 * until a completion or failure path clears it. The listener and view fields are reference-counted
 * by their setters.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.RoomInfoListener;
import app.callback.SettingRoomListener;
import app.callback.UserListListener;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.RefCountedHolder;
import app.welvorix.callback.SettingRoomResponse;
import app.welvorix.callback.SettingSendCallback;
import app.welvorix.callback.StartupDataLoader;
import app.welvorix.callback.ImageManager;
import app.model.ResetListener;
import app.model.SubmitListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.RoomTagData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import crypto.text.TextUtils2;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingRoomLogic implements RefCountedHolder
{
	/**
	 * Must be set before sendSettings or moveToScene(ROOM) run, since both call it without a null
	 * check.
	 */
	public StartupDataLoader recentRoomTracker = null;
	public RoomLogic roomLogic = null;
	public RoomInfoListener memberListener = null;
	public SettingRoomListener view = null;
	public UserListListener memberView = null;

	/**
	 * These count non-null registrations made through the matching setters. A null call lowers the
	 * count and clears the field only when the count reaches zero.
	 */
	public byte listenerDepth = 0;
	public byte viewDepth = 0;
	public byte memberViewDepth = 0;
	/**
	 * setRoom sets this and returns at once while it is true. Validation errors, request failures
	 * and the end of sendSettings reset it.
	 */
	public boolean sending = false;

	public RoomData currentRoom = null;

	/**
	 * A non-null listener always replaces the current one. For example, registering A then B and
	 * passing null once leaves the depth at 1 and B still stored.
	 */
	public void setMemberListener(RoomInfoListener listener)
	{
		if (listener == null)
		{
			// If null is passed while the depth is already 0, the depth goes to -1 and the field
			// is left as it is.
			--listenerDepth;
			if (listenerDepth == 0)
				memberListener = null;
		}
		else
		{
			++listenerDepth;
			memberListener = listener;
		}
	}

	public static enum ROOM_TAG_CATEGORY
	{

		LARGE(0),
		MIDDLE(1),
		SMALL(2);

		public final int index;

		private ROOM_TAG_CATEGORY(int index)
		{
			this.index = index;
		}

		/**
		 * LARGE gives MIDDLE and MIDDLE gives SMALL. SMALL asks for index 3, which matches
		 * nothing, so valueOf falls back to SMALL.
		 */
		public static ROOM_TAG_CATEGORY nextOf(ROOM_TAG_CATEGORY category)
		{
			return valueOf(category.getIndex() + 1);
		}

		public int getIndex() { return index; }

		/**
		 * This overloads the enum's built-in valueOf(String). Any index outside 0..2 gives SMALL.
		 */
		public static ROOM_TAG_CATEGORY valueOf(int index)
		{
			for (ROOM_TAG_CATEGORY category : values())
				if (category.getIndex() == index) return category;
			return SMALL;
		}


	}

	public static enum CLIENT_TYPE
	{
		GUEST(0),
		HOST(1),
		BEAST(2),
		REST(3),
		HOMELESS(4),
		INVITED(5),
		OTHER(99);

		public final int index;

		private CLIENT_TYPE(int index) { this.index = index; }

		/**
		 * Only indexes 1 (HOST) and 0 (GUEST) count as joining.
		 */
		public static boolean isJoining(int type) { return type == HOST.getIndex() || type == GUEST.getIndex(); }

		public int getIndex() { return index; }

		/**
		 * An index with no match, for example 7, gives OTHER.
		 */
		public static CLIENT_TYPE valueOf(int index)
		{
			for (CLIENT_TYPE type : values())
				if (type.getIndex() == index) return type;
			return OTHER;
		}
	}

	/**
	 * Reference-counted in the same way as setMemberListener.
	 */
	public void setView(SettingRoomListener view)
	{
		if (view == null)
		{
			--viewDepth;
			if (viewDepth == 0)
				this.view = null;
		} else
		{
			++viewDepth;
			this.view = view;
		}
	}

	public void setMemberView(UserListListener view)
	{
		if (view == null)
		{
			--memberViewDepth;
			if (memberViewDepth == 0)
				memberView = null;
		} else
		{
			++memberViewDepth;
			memberView = view;
		}
	}

	/**
	 * A registered member view takes priority. The settings view is notified only when no member
	 * view is set.
	 */
	public void refreshView()
	{
		if (memberView != null)
		{
			memberView.onUserListLoaded();
		}
		else if (view != null)
		{
			view.onSettingRoomBack();
		}
	}

	public ArrayList<String> ngWords;

	public ArrayList<UserData> hosts;
	public ArrayList<UserData> guests;
	public ArrayList<UserData> beasts;

	public ArrayList<RoomTagData> roomTags;

	/**
	 * updateNeeded marks an edit of an existing room and picks the update path in the member and
	 * icon steps. sendSettings resets it. roomLoaded decides whether setRoom skips validation for
	 * an update. iconChanged lets an update skip the upload. iconUploaded lets an insert call of
	 * sendRoomMembers go past the icon step.
	 */
	public boolean updateNeeded;
	public boolean roomLoaded;
	public boolean iconChanged;
	public boolean iconUploaded;

	public static enum NEXT_SCENE
	{
		ROOM,
		ADD_HOST,
		ADD_GUEST,
		ADD_BEAST,
		GALLERY,
		TRIM,
		MEMBER_LIST;
	}

	/**
	 * This is the room being edited and saved. currentRoom is read only by getCurrentRoomId.
	 */
	public RoomData room = null;

	/**
	 * Returns the live list, not a copy, so a caller's changes are what sendRoomMembers posts.
	 * OTHER, REST, HOMELESS and INVITED give null.
	 */
	public ArrayList<UserData> getMembers(CLIENT_TYPE userType)
	{
		switch (userType)
		{
		case GUEST:
			return guests;
		case HOST:
			return hosts;
		case BEAST:
			return beasts;
		}
		return null;
	}

	/**
	 * コンストラクタ
	 */
	public SettingRoomLogic()
	{
		new ArrayList<Object>();
		ROOM_TAG_CATEGORY category = ROOM_TAG_CATEGORY.LARGE;
		new ArrayList<Object>();
		new ArrayList<Object>();
		// roomTags starts null, so sendRoomInfo uses free-text tags until setRoom is given tag
		// ids.
		ngWords = new ArrayList<String>();
		hosts = new ArrayList<UserData>();
		guests = new ArrayList<UserData>();
		beasts = new ArrayList<UserData>();
		updateNeeded = false;
		roomLoaded = false;
		iconChanged = false;
		iconUploaded = false;
		room = null;
		roomTags = null;
	}


	public long getCurrentRoomId()
	{
		// -1 is the same value setRoom treats as a room not yet created.
		return currentRoom != null ? currentRoom.getId() : -1L;
	}

	public static enum ERROR_TYPE
	{
		DATA_EMPTY,
		TAG_TOO_MANY,
		TAG_TOO_LONG,
		NG_TOO_MANY,
		NG_LENGTH,
		NONE;
	}

	synchronized public void setRoom(long id, String idText, String name, int openness, int capacity, long startTime, long endTime, String gist, boolean hero, boolean highQualityMode, boolean denialGuest, boolean polite, String greeting, String hint, ArrayList<String> tags,
			ArrayList<RoomTagData> tagIds, boolean ngWordEnable, ArrayList<String> ngWords)
	{
		// This guard stops a second save from starting while a first is in progress.
		if (sending) return;
		sending = true;

		// Any id other than -1 is an edit of an existing room.
		if (id != -1L) updateNeeded = true;
		RoomData room = new RoomData(id, idText, name, openness, 0, capacity, startTime, endTime, gist, denialGuest, highQualityMode, hero, polite, greeting, hint);
		// When tag ids are given they win. Their contents become the room's tags, and roomTags
		// keeps them so sendRoomInfo sends ids. Otherwise the free-text tags are used and roomTags
		// is cleared.
		if (tagIds != null)
		{
			roomTags = new ArrayList<RoomTagData>();
			for (int i = 0; i < tagIds.size(); ++i)
			{
				room.addTag(tagIds.get(i).getContent());
				roomTags.add(tagIds.get(i));
			}
		}
		else
		{
			roomTags = null;
			if (tags != null)
				for (int i = 0; i < tags.size(); ++i)
					room.addTag(tags.get(i));
		}
		room.setNgWord(ngWordEnable);
		this.room = room;

		// For an update whose room data is not loaded, validation and the info post are skipped.
		// sendRoomMembers(insert) is called with sending still true. view is used without a null
		// check here, so it must be registered.
		if (updateNeeded && !roomLoaded)
		{
			view.onSettingRoomReset();
			sendRoomMembers(this.room.getId(), true);
			return;
		}

		ERROR_TYPE ret = validateInput(name, polite, greeting, tags, tagIds, ngWords);
		if (ret != ERROR_TYPE.NONE)
		{
			view.showSettingRoomError(ret);
			// Clearing the flag lets the user correct the input and save again.
			sending = false;
			return;
		}
		// The list is copied for sendRoomInfo to read later. The ngWords argument must be
		// non-null, because validateInput calls size on it.
		this.ngWords.clear();
		this.ngWords.addAll(ngWords);

		view.onSettingRoomReset();
		// A new room takes the timestamp from requestNetId's onTime as its net id, and onReset
		// ends the flow. An existing room's id text must parse as a long.
		if (room.getId() == -1L)
		{
			WelvorixLogic logic = WelvorixLogic.getInstance();
			logic.requestNetId(room.getName(), new ResetListener()
			{
				@Override
				public void onTime(long timestamp)
				{
					sendRoomInfo(timestamp);
				}

				@Override
				public void onReset()
				{
					if (view != null) view.onSettingRoomClose();
					sending = false;
				}
			});
		}
		else
		{
			sendRoomInfo(Long.parseLong(room.getIdText()));
		}
	}

	public final ERROR_TYPE validateInput(String name, boolean polite, String greeting, ArrayList<String> tags, ArrayList<RoomTagData> tagIds, ArrayList<String> ngWords)
	{
		// Full-width spaces are turned into ASCII spaces before trim, so a name made only of
		// full-width spaces counts as empty. The first failing check decides the result.
		String trimmedName = name.replaceAll("　", " ").trim();
		if (trimmedName.isEmpty()) return ERROR_TYPE.DATA_EMPTY;

		if (polite)
		{
			// greeting is checked only when polite is true, so it may be empty otherwise.
			String trimmedGreeting = greeting.replaceAll("　", " ").trim();
			if (trimmedGreeting.isEmpty()) return ERROR_TYPE.DATA_EMPTY;
		}

		if (tagIds != null)
			if (tagIds.size() > 6) return ERROR_TYPE.TAG_TOO_MANY;

		if (tags != null)
		{
			if (tags.size() > 6) return ERROR_TYPE.TAG_TOO_MANY;

			int surrogateCnt, len;
			for (String tag : tags)
			{
				// Each character outside the BMP takes two chars but one code point, so this
				// counts such characters.
				surrogateCnt = tag.length() - tag.codePointCount(0, tag.length());

				// 半角文字は1、それ以外は2として数える
				len = 0;
				// The loop steps by char. For a surrogate pair, the high position yields the full
				// code point and adds 2, and the low position yields the low surrogate and also
				// adds 2; surrogateCnt * 2 later removes the extra. For example, "ab" plus one
				// emoji gives len 1+1+4=6, and 6-2=4.
				for (int i = 0; i < tag.length(); i++)
				{
					int code = tag.codePointAt(i);
					// Code points up to 126, 165, 8254 and U+FF61 to U+FF9F count as one each.
					if (code <= 126)
					{
						++len;
					}
					else if (code == 165)
					{
						++len;
					}
					else if (code == 8254)
					{
						++len;
					}
					else if (code >= 0xFF61 && code <= 0xFF9F)
					{
						++len;
					}
					else
					{
						if (0xD800 <= code && code <= 0xDBFF) continue;
						len += 2;
					}
				}

				// The limit is 20 units. For example, ten full-width characters give 20 and pass,
				// while eleven give 22 and fail.
				if (len - surrogateCnt * 2 > 20) return ERROR_TYPE.TAG_TOO_LONG;
			}
		}

		if (ngWords.size() > 6) return ERROR_TYPE.NG_TOO_MANY;

		for (String ngWord : ngWords)
		{
			int cnt = ngWord.codePointCount(0, ngWord.length());
			// Empty words pass. Any other word needs 2 to 10 code points, so one character fails
			// and so do eleven.
			if (0 < cnt && (cnt < 2 || cnt > 10)) return ERROR_TYPE.NG_LENGTH;
		}

		return ERROR_TYPE.NONE;
	}

	// =========================================================================
	// room
	// =========================================================================
	public void sendRoomInfo(long roomId)
	{
		// roomId is the net id (the timestamp or the parsed id text) and is sent as the id_text
		// string.
		final String idText = "" + roomId;

		PostRequest request = RequestFactory.createPostRequest(new ResultCallback()
		{
			@Override
			public void onSuccess(String response) throws Exception
			{

				if (response == null) return;

				try
				{
					response = URLDecoder.decode(response, "UTF-8");
					JSONObject json = new JSONObject(response);
					JSONObject jsonRet = json.getJSONObject("ret");

					ResultData result = ResultData.fromJSON(jsonRet);
					// On flag 0, the server's id and id text are copied onto room before the
					// member step. Otherwise the view closes unless handleVersionResponse handles
					// the error.
					if (result.getFlag() == 0)
					{
						RoomData roomData = RoomData.fromJSON(json.getJSONObject("data"));
						if (Log.isEnabled()) Log.log("SettingRoomLogic", "room_id:" + roomData.getId());
						room.setId(roomData.getId());
						room.setIdText(roomData.getIdText());

						sendRoomMembers(roomData.getId(), true);
					} else
					{
						if (Log.isEnabled()) Log.log("SettingRoomLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());
						if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json) && view != null)
						{
							view.onSettingRoomClose();
						}
						sending = false;
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			@Override
			public void onFailure(Exception e)
			{
				if (view != null) view.onSettingRoomClose();
				sending = false;
				e.printStackTrace();
			}
		});

		// Tag ids are joined with commas, for example ids 3 and 8 give "3,8", and "0" is sent when
		// the id list is empty. Free-text tags are joined with spaces, for example "cat dog".
		String tags = "";
		if (roomTags != null)
		{
			for (int i = 0; i < roomTags.size(); ++i)
			{
				if (!tags.isEmpty()) tags += ",";
				tags += roomTags.get(i).getId();
			}
			if (tags.isEmpty()) tags = "0"; // 該当なし
		}
		else
		{
			ArrayList<String> tagsList = room.getTags();
			for (int i = 0; i < tagsList.size(); ++i)
			{
				if (!tags.isEmpty()) tags += " ";
				tags += tagsList.get(i);
			}
		}
		// NG words are joined with spaces; an empty list gives "".
		String ngWords = "";
		for (int i = 0; i < this.ngWords.size(); ++i)
		{
			if (!ngWords.isEmpty()) ngWords += " ";
			ngWords += this.ngWords.get(i);
		}

		JSONObject jsonParam = new JSONObject();
		try
		{
			jsonParam.put("id_text", idText);
			jsonParam.put("name", room.getName());
			jsonParam.put("gist", room.getGist());
			jsonParam.put("openness", room.getOpenness());
			jsonParam.put("capacity", room.getCapacity());
			jsonParam.put("hero", room.isHeroMode());
			jsonParam.put("high_quality", room.isHighQualityMode());
			jsonParam.put("denial_guest", room.getDenialGuest());
			jsonParam.put("polite", room.isPolite());
			jsonParam.put("greeting", room.getGreeting());
			jsonParam.put("hint", room.getHint());
			// The key depends on which form the tags took in setRoom.
			if (roomTags != null)
				jsonParam.put("room_tag_id", tags);
			else
				jsonParam.put("room_tag", tags);
			jsonParam.put("ng_enable", room.isNgWord());
			jsonParam.put("ng_words", ngWords);
			jsonParam.put("locale", MainUserData.getInstance().locale.toString());

			jsonParam.put("res_code", 1);
			VersionCheckListenerManager.addCommonParams(jsonParam);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}

		ImageRequest api = ApiEndpoints.SET_ROOM;
		String text = jsonParam.toString();
		text = TextUtils2.decodeText(text);
		// When decodeText returns null, nothing is posted: the view closes and the flag is
		// cleared.
		if (text == null)
		{
			if (view != null) view.onSettingRoomClose();
			sending = false;
			return;
		}
		((AsyncPostRequest) request).execute(api, text);
	}

	/**
	 * During an update with an unchanged icon, or when the view gives no icon data, this goes
	 * straight to sendSettings. Otherwise the image is uploaded and its URL is posted to
	 * SET_ROOM_ICON. A cancelled upload or a null text also falls through to sendSettings, so the
	 * flow still finishes. view must be registered for getIcon.
	 */
	public final void uploadRoomIcon()
	{
		if (updateNeeded && !iconChanged)
		{
			sendSettings();
			return;
		}

		byte[] data = view.getIcon();
		if (data == null)
		{
			sendSettings();
			return;
		}

		ImageManager im = ImageManager.getInstance();
		long roomId = room.getId();
		im.uploadRoomImage(roomId, data, new SubmitListener()
		{
			@Override
			public void onSubmit(String url)
			{
				if (Log.isEnabled()) Log.log("SettingRoomLogic", "setRoomIcon: Succeed");

				// SettingRoomResponse gets this logic and the uploaded URL to handle the icon
				// post's reply.
				PostRequest iconRequest = RequestFactory.createPostRequest(new SettingRoomResponse(SettingRoomLogic.this, url));

				JSONObject jsonParam = new JSONObject();
				try
				{
					jsonParam.put("room_id", room.getId());
					jsonParam.put("icon_path", url);
					jsonParam.put("res_code", 1);
					VersionCheckListenerManager.addCommonParams(jsonParam);
				}
				catch (JSONException e)
				{
					throw new RuntimeException(e);
				}
				String text = jsonParam.toString();
				text = TextUtils2.decodeText(text);
				if (text == null)
				{
					sendSettings();
					return;
				}
				ImageRequest api = ApiEndpoints.SET_ROOM_ICON;
				((AsyncPostRequest) iconRequest).execute(api, text);
			}

			@Override
			public void onCancelled()
			{
				if (Log.isEnabled()) Log.log("SettingRoomLogic", "setRoomIcon: Failed");
				sendSettings();
			}
		});
	}

	public final void sendSettings()
	{
		// Without a view, nothing is recorded or broadcast, but the flag below is still cleared.
		if (view != null)
		{
			recentRoomTracker.addGuest(room.getId());
			view.showSettingRoom(room);

			// 更新ならユーザの一斉送信
			boolean isUpdate = updateNeeded;
			// updateNeeded is reset before sending, so a later call will not broadcast again.
			updateNeeded = false;
			if (isUpdate)
			{
				JSONObject jsonParam = new JSONObject();
				try
				{
					jsonParam.put("update_db", true);
					jsonParam.put("start_hero_mode", false);
				}
				catch (JSONException e)
				{
					throw new RuntimeException(e);
				}
				WelvorixLogic logic = WelvorixLogic.getInstance();
				long roomId = room.getId();
				final String text = jsonParam.toString();
				long netId = Long.parseLong(room.getIdText());
				// The packet goes out only when the net id is at least 0 and the room id is above
				// 0. Either check failing only logs.
				if (netId < 0L)
				{
					if (Log.isEnabled()) Log.log("WelvorixLogic", "in sendSettingPacket(): netId is invalid. netId=" + netId + " roomId=" + roomId);
				}
				else if (roomId <= 0L)
				{
					if (Log.isEnabled()) Log.log("WelvorixLogic", "in sendSettingPacket(): roomId is invalid. roomId=" + roomId + " netId=" + netId);
				}
				else
				{
					final RoomLogic.TEXT_SIZE textSize = RoomLogic.TEXT_SIZE.DEFAULT;
					// SettingSendCallback receives the logic and the net id to handle the send
					// result.
					logic.sendPacket(roomId, 5, text, textSize.getSize(), false, 0L, 0, 0L, null, -1L, false, new SettingSendCallback(logic, netId));
				}
			}
		}
		sending = false;
	}


	public void sendRoomMembers(long roomId, boolean isInsert)
	{
		// An insert call during an update with no icon uploaded skips the member post and goes to
		// the icon step.
		if (isInsert && updateNeeded && !iconUploaded)
		{
			uploadRoomIcon();
			return;
		}

		PostRequest request = RequestFactory.createPostRequest(new ResultCallback()
		{
			@Override
			public void onSuccess(String response) throws Exception
			{

				if (response == null) return;

				try
				{
					response = URLDecoder.decode(response, "UTF-8");
					JSONObject json = new JSONObject(response);
					JSONObject jsonRet = json.getJSONObject("ret");
					ResultData result = ResultData.fromJSON(jsonRet);

					// An insert moves on to uploadRoomIcon. A non-insert clears the local member
					// lists and closes the member screens.
					if (result.getFlag() == 0)
					{
						// 正常終了
						if (isInsert)
						{
							uploadRoomIcon();
						}
						else
						{
							hosts.clear();
							guests.clear();
							beasts.clear();
							if (memberView != null) memberView.onUserListClose();
							if (memberListener != null) memberListener.onRoomInfoLeave();
						}
					} else
					{
						if (Log.isEnabled()) Log.log("SettingRoomLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());
						if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json))
						{
							if (view != null) view.onSettingRoomClose();

							// Only a non-insert call returns the member screens; the flag is
							// cleared either way.
							if (!isInsert)
							{
								if (memberView != null) memberView.onUserListBack();
								if (memberListener != null) memberListener.onRoomInfoBack();
							}
						}
						sending = false;
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			@Override
			public void onFailure(Exception e)
			{
				e.printStackTrace();

				if (view != null) view.onSettingRoomClose();

				if (!isInsert)
				{
					if (memberView != null) memberView.onUserListBack();
					if (memberListener != null) memberListener.onRoomInfoBack();
				}
				sending = false;
			}
		});

		// The current user's id always comes first, so a comma precedes every host. For example,
		// user 10 with hosts 20 and 30 gives "10,20,30". Guest and beast ids are "" when their
		// lists are empty.
		String hostJoinedIds = "" + MainUserData.getInstance().userId;
		{
			Iterator<UserData> it = hosts.iterator();
			while (it.hasNext())
			{
				UserData user = it.next();
				if (!hostJoinedIds.isEmpty()) hostJoinedIds += ",";
				hostJoinedIds += user.getId();
			}
		}
		String guestIds = "";
		{
			Iterator<UserData> it = guests.iterator();
			while (it.hasNext())
			{
				UserData user = it.next();
				if (!guestIds.isEmpty()) guestIds += ",";
				guestIds += user.getId();
			}
		}
		String beastIds = "";
		{
			Iterator<UserData> it = beasts.iterator();
			while (it.hasNext())
			{
				UserData user = it.next();
				if (!beastIds.isEmpty()) beastIds += ",";
				beastIds += user.getId();
			}
		}

		JSONObject jsonParam = new JSONObject();
		try
		{
			jsonParam.put("room_id", roomId);
			jsonParam.put("user_id", MainUserData.getInstance().userId);
			jsonParam.put("entrance", 0);
			jsonParam.put("guest_id", guestIds);
			jsonParam.put("host_id", hostJoinedIds);
			jsonParam.put("beast_id", beastIds);
			jsonParam.put("res_code", 1);
			VersionCheckListenerManager.addCommonParams(jsonParam);

			// This is put after addCommonParams, so its value replaces any "wait" set by that
			// call.
			jsonParam.put("wait", true);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}

		ImageRequest api = ApiEndpoints.SET_ROOM_MEMBERS;
		// Unlike sendRoomInfo, this body is posted without decodeText.
		String text = jsonParam.toString();
		((AsyncPostRequest) request).execute(api, text);
	}


	public void moveToScene(NEXT_SCENE scene)
	{
		// room and roomLogic must be set: the room is marked in the tracker and handed to
		// roomLogic before the view changes scene.
		if (scene == NEXT_SCENE.ROOM)
		{
			recentRoomTracker.markAsHost(room.getId());
			roomLogic.setRoomData(room);
		}

		if (view != null)
			view.moveToScene(scene);
	}
}
