/*
 * Receives Firebase messages and parses the JSON held under the "default" data key. It routes each
 * message by notification_type or post_type to one analyze method per kind. An analyze method
 * returns silently when a required key is missing. Otherwise it may update the local database
 * through SqliteWrapper, post a GCMPacketData or CallNotice to ImageLoaderHolder.loader through
 * postHandler, and call showNotification. Relays of posts to peers wait in loginThenRun until a
 * version check finishes, then queue data on LinkcastLogic. postHandler is created in onCreate,
 * and dispatching relies on it.
 */
package com.veldevo.welvorix.android.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtils;

import call.control.CallManager;
import app.db.SqliteWrapper;
import app.notify.ImageLoaderHolder;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import app.welvorix.data.PlaybackState;
import app.model.BinaryListener;
import app.model.UserListener;
import app.model.VersionCheckListener;
import app.net.ApiEndpoints;
import app.net.ImageRequest;
import app.welvorix.callback.ImageManager;
import core.net.LinkcastLogic;
import app.storage.Log;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.call.CallService;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SoundSettingActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.CallNotice;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.userdata.LoginInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import lib.friends.FriendStateUpdater;

/**
 * FCMメッセージを受け取る
 *
 */
public class MyFcmListenerService extends FirebaseMessagingService{

	/**
	 * Base URL passed with each icon path to ImageRequest in analyzeIconUpdate.
	 */
	public static final String imageBaseUrl = ApiEndpoints.IMAGE_BASE_URL;
	/**
	 * Created in onCreate; the analyze methods post loader updates and call tasks through it, so
	 * it is null until onCreate has run.
	 */
	public Handler postHandler = null;


	/**
	 * Entry point for one parsed payload. Any exception from parsing or handling is caught and
	 * printed at the end, so a malformed field aborts only this one message.
	 */
	public final void dispatchMessage(JSONObject json) {
		try {

			// A user id of -1 means none is held in memory yet, so the saved login info is loaded
			// to fill it in before anything is stored under that user.
			if(MainUserData.getInstance().getUserId()==-1) {
				LoginLogic loginLogic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
				loginLogic.load();

				LoginInfo info = loginLogic.getLoginInfo();
				Long userId = info != null ? info.getUserId() : null;

				// With no saved login, or a saved id of -1, the message is dropped, since nothing
				// can be tied to a user.
				if(info!=null&&userId!=-1) {

					MainUserData.getInstance().setUserId(userId);

					MainUserData mainUserData = MainUserData.getInstance();
					// The paired user record's name, when not null, replaces the in-memory display
					// name.
					String comment = SqliteWrapper.getInstance().getPairedUserData(getApplicationContext(), userId).getName();
					if(comment!=null) {
						mainUserData.name = comment;
					}
				}else{
					if (ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
					}
					return;
				}

			}

			// A notification_type key takes priority over post_type: the message ends here even
			// when its value is not "wakeup".
			if(json.has("notification_type")) {
				String notification_type = json.get("notification_type").toString();
				switch(notification_type){
					case "wakeup":
						analyzeWakeUp(json);
						break;
				}
				return;
			}

			if(!json.has("post_type")){
				if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
				}
				return;
			}
			// Byte.parseByte accepts only -128..127; a larger or non-numeric post_type throws
			// NumberFormatException, which the outer catch prints.
			byte type = Byte.parseByte(json.get("post_type").toString());

			// Listed post types go to their own handlers, and 26 and 7 are ignored. Every other
			// value is treated as a chat post whose type is stored as given; for example,
			// post_type 0 reaches analyzeChatMessage with type 0.
			switch(type){
				case 37:
					analyzeNewMessage(json);
					break;
				case 15:
					analyzeRoomStart(json);
					break;
				case 18:
					analyzeFriendRequest(json);
					break;
				case 20:
					analyzeFriendAccept(json);
					break;
				case 19:
					analyzeFriendRelease(json);
					break;
				case 38:
					analyzeRoomInvitation(json);
					break;
				case 9:
					analyzeReadUpdate(json);
					break;
				case 13:
					analyzeStampPresent(json);
					break;
				case 23:
					analyzeRoomExit(json);
					break;
				case 17:
					analyzeIconUpdate(json);
					break;
				case 26:
					break;
				case 24:
					analyzePostData(json);
					break;
				case 25:
					analyzeInviteUser(json);
					break;
				case 33:
					analyzeCallMessage(json);
					break;
				case 31:
					analyzeRoomPost(json);
					break;
				case 7:
					break;
				case 11:
					analyzeRoomChat(json);
					break;
				case 16:
				case 56:
					analyzeEncodedPost(json);
					break;
				default:
					analyzeChatMessage(json,type);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a ChatLogData from a chat post and hands storage and notification to notifyChatLog.
	 * Every key is required except post_content, which may be absent only when mask is 1. A post
	 * whose deletion check already passes is saved with its text blanked.
	 */
	public final void analyzeChatMessage(JSONObject json,byte type) throws JSONException {

		// ルームID取得
		if(!json.has("room_id")){
			return;
		}
		long roomId = Long.parseLong(json.get("room_id").toString());

		// ポストID取得
		if(!json.has("post_id")){
			return;
		}
		int postId = Integer.parseInt(json.get("post_id").toString());

		// ユーザーID取得
		if(!json.has("post_by")){
			return;
		}
		long postBy = Long.parseLong(json.get("post_by").toString());

		// ユーザーネーム取得
		if(!json.has("post_user_name")){
			return;
		}
		String postUserName = json.get("post_user_name").toString();

		// 日付取得
		if(!json.has("post_at")){
			return;
		}
		long postAt = Long.parseLong(json.get("post_at").toString());

		boolean isMask = false;
		// mask must be present, and only the value 1 marks the post as masked, so 0 and 2 both
		// give false.
		if(!json.has("mask")){
			return;
		}
		isMask = Integer.parseInt(json.get("mask").toString())==1;

		String postContent = "";
		// A masked post without content keeps the empty string; an unmasked one without content is
		// dropped.
		if(!json.has("post_content")) {
			if(!isMask) {
				return;
			}
		}else {
			postContent = json.get("post_content").toString();
		}

		// 文字サイズ設定
		int textSize = 0;
		if(!json.has("text_size")){
			return;
		}
		textSize = Integer.parseInt(json.get("text_size").toString());

		// 削除予約日取得
		if(!json.has("dr_time")) {
			return;
		}
		long drTime = Long.parseLong(json.get("dr_time").toString());

		// 削除タイプ取得
		if(!json.has("dr_type")){
			return;
		}
		int drType = Integer.parseInt(json.get("dr_type").toString());

		// ユーザーID取得 (転送元)
		if(!json.has("source_id")){
			return;
		}
		long sourceId = Long.parseLong(json.get("source_id").toString());

		// ユーザーネーム取得　(転送元)
		if(!json.has("source_name")){
			return;
		}
		String sourceName = json.get("source_name").toString();

		// ルーム名取得
		if(!json.has("room_name")){
			return;
		}
		String roomName = json.get("room_name").toString();

		// ChatLogData変換
		ChatLogData chatLog = ChatLogData.create(roomId,postId, type, postBy, postUserName, postAt, postContent);
		chatLog.setTextSize(textSize);
		chatLog.setDeletionReservationTime(drTime);
		chatLog.setDeletionType(drType);
		chatLog.setMask(isMask);
		chatLog.setSourceUserId(sourceId);
		chatLog.setSourceUserName(sourceName);

		// checkDelete runs after the deletion time and type are set, so those fields decide it;
		// the text of such a post is replaced by an empty string before saving.
		if(chatLog.checkDelete()) {
			chatLog.setPostContent("");
		}

		// 保存と通知
		notifyChatLog(getApplicationContext(), getApplication(), chatLog, postHandler, roomName);
	}

	/**
	 * Saves a chat post and decides whether to notify for it. The save and loader update run later
	 * on postHandler, while the checks below run on the calling thread. Type 52 is shown without
	 * the later filters, and type 4 in a PRIVATE-openness room is also relayed to peers. Other
	 * posts are notified only when they pass the sender, block, setting, room, deletion and
	 * content checks.
	 */
	public static void notifyChatLog(final Context context, Application application, final ChatLogData chatLog, final Handler postHandler, String roomName) {
		final SqliteWrapper dao = SqliteWrapper.getInstance();
		String content = getPostPreviewText((byte)chatLog.getPostType(), chatLog.isMask(), chatLog.getPostContent(), chatLog.getSourceUserId());
		// Null means the post type has no preview text; because the save is posted only after this
		// check, such a post is not saved either.
		if(content==null) return;

		// プレビュー情報作成
		//------------------
		String name = SqliteWrapper.getInstance().getNickName(context, chatLog.getPostBy(),false);
		// A locally saved nickname wins, and the name sent with the post is the fallback when none
		// is stored.
		if(name.isEmpty()){
			name = chatLog.getPostUserName();
		}

		// ルーム情報取得
		DetailRoomData data = dao.getDetailRoomData(context, chatLog.getRoomId());
		//グループか個チャかを取得
		final boolean is_pub_message = data != null && data.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex();

		// ResetFlag設定（chat or room更新するためのフラグ)
		final String key = is_pub_message?"ResetChatListChecker":"ResetRoomListChecker";
		// is_pub_message is true only for a known room whose openness equals PRIVATE's index. It
		// selects ResetChatListChecker (otherwise ResetRoomListChecker) and the title layout
		// below. The flag is set to 1 here and set back to 0 on postHandler only after the post is
		// saved and announced, so it stays 1 for that whole span.
		dao.setSystemSettingValue(context,key,1);
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				// Saving and announcing happen together on the handler thread, so loader listeners
				// run after the post is in the database.
				dao.addChatData(context, chatLog);
				ImageLoaderHolder.loader.post( new GCMPacketData(chatLog.getPostType(), chatLog.getRoomId(), chatLog.getPostId(), chatLog));
				dao.setSystemSettingValue(context, key, 0);
			}
		});


		// Type 52 skips the relay and all the filters below. Its preview is empty unless the
		// source user is this user, so only those posts produce a notification, and without the
		// popup.
		if(chatLog.getPostType() == 52) {
			if( !content.isEmpty()) {
				showNotification(context, chatLog.getRoomId(), false, is_pub_message ? name : roomName, is_pub_message ? content : name + ":" + content, false, chatLog.getPostBy(), name, NOTIFICATION_ANY, chatLog.getPostType(), "ch_post");
			}
			return;
		}


		//リレー処理
		if( is_pub_message && chatLog.getPostType() == 4 && !chatLog.checkDelete() ) {
			// Reached only for type 4 posts in a PRIVATE-openness room that are not deleted; data
			// is non-null here because is_pub_message requires it.
			final String idText = data.getIdText();
			// The relay runs only after loginThenRun's version check reports onFinish, and it does
			// not depend on whether a notification is shown below.
			loginThenRun(new Runnable() {
				@Override
				public void run() {
					MyFcmListenerService.relayPost(idText, chatLog.getRoomId(), chatLog.getPostId(), chatLog.getPostBy());
				}
			});
		}

		// Push通知処理
		// ----------
		if(chatLog.getPostBy() == MainUserData.getInstance().getUserId()){
			// 自身の発言
			return;
		}


		// The user's own posts, checked just above, and posts from blocked users are saved but not
		// notified.
		if(dao.isFriendBlocked(context,chatLog.getPostBy())){
			return;
		}

		// すべての通知を無効にしている
		if(!dao.isSystemSettingEnabled(context,"GcmAll")){
			// Turning GcmAll off silences every chat notification, but the post has already been
			// queued for saving.
			return;
		}

		// ルームの通知がされない.
		if(data==null || data.getNotifyEnabled()==0){
			// A room missing from the database, or one with notifications set to 0, gets no
			// notification.
			return;
		}

		// 時間削除 or 内容なし
		if(chatLog.checkDelete()){
			return;
		}

		// Empty preview text, as for types 34 and 36, means the post is saved silently.
		if(content.isEmpty()){
			return;
		}

		// 画面点灯の要否を判定
		boolean keepAlive = true;
		// keepAlive is passed as is_vibrate and, with NotificationDialog on, lets showNotification
		// launch the popup. The app's notificationActive flag can be off while its status ranks
		// above BACKGROUND. In that case a post to the currently active room is not notified at
		// all, and any other post gets a notification without the popup.
		if(application!=null&&application instanceof BaseApplication){
			BaseApplication baseApplication = (BaseApplication) application;
			if (!baseApplication.notificationActive) {
				if (baseApplication.appStatus.ordinal() > BaseApplication.AppStatus.BACKGROUND.ordinal()) {
					if (baseApplication.activeRoomId == chatLog.getRoomId()) {
						return;
					}
					keepAlive = false;
				}
			}
		}
		// For a PRIVATE-openness room, the title is the sender's name and the text is the preview.
		// Otherwise the title is the room name and the text is name:preview, for example
		// "Ann:Hello". Chat notifications use NOTIFICATION_ANY, so each one replaces the previous.
		showNotification(context, chatLog.getRoomId(), keepAlive, is_pub_message ? name : roomName, is_pub_message ? content : name + ":" + content, false, chatLog.getPostBy(), name, NOTIFICATION_ANY, chatLog.getPostType(), "ch_post");
	}
	/**
	 * Handles post_type 37. post_content carries a phone number that hasEncryptedPhoneNumber must
	 * already know, or nothing changes. An unknown sender is added as a friend with that number.
	 * The friend state is then changed through FriendStateUpdater, whose change callback clears
	 * both request flags for that user.
	 */
	public final void analyzeNewMessage(JSONObject json) throws JSONException {

		// USERID
		if(!json.has("post_by")){
			if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			}
			return;
		}
		long longFriendUserId = Long.parseLong(json.get("post_by").toString());

		// USERNAME
		if(!json.has("post_user_name")){
			if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			}
			return;
		}
		String stringName = json.get("post_user_name").toString();

		// PHONENumber
		if(!json.has("post_content")){
			if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			}
			return;
		}
		String phoneNumber = json.get("post_content").toString();

		// 個CHAT追加
		final SqliteWrapper sqlite = SqliteWrapper.getInstance();
		if(!sqlite.hasEncryptedPhoneNumber(getApplicationContext(),phoneNumber)) {
			return;
		}
		UserData user = new UserData(longFriendUserId, stringName,"",phoneNumber,0);
		String nick_name = sqlite.getFriendName(getApplicationContext(),longFriendUserId);
		// An empty stored friend name means the user is not saved yet; an existing entry is left
		// as it is.
		if(nick_name.isEmpty()) {
			sqlite.addFriendData(getApplicationContext(), user);
		}
		final long userId = longFriendUserId;
		FriendStateUpdater.changeFriendState(user,
				true,
				new UserListener() {

					@Override
					public void onUserChanged(UserData updatedUser, boolean userImageChanged) {

						sqlite.setFriendRequested(getApplicationContext(), userId,false);
						sqlite.setFriendRequest(getApplicationContext(), userId,false);
					}
					@Override
					public void onUsersLoaded() {

						// nothing
					}

				});
	}

	/**
	 * Handles post_type 18. It marks the sender as having requested friendship, adding an entry
	 * built with 4 as its last argument when none exists. It then posts GCMPacketData 18 and
	 * raises a ch_request notification. Room id -1 is passed, since the request belongs to no
	 * room.
	 */
	public final void analyzeFriendRequest(JSONObject json) throws JSONException {

		if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
		}

		// USERID
		if(!json.has("post_by")){
			if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			}
			return;
		}
		long longFriendUserId = Long.parseLong(json.get("post_by").toString());

		// USERNAME
		if(!json.has("post_user_name")){
			if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			}
			return;
		}
		String stringName = json.get("post_user_name").toString();

		// 個CHAT追加
		SqliteWrapper sqlite = SqliteWrapper.getInstance();
		String nick_name = sqlite.getFriendName(getApplicationContext(),longFriendUserId);
		if(nick_name.isEmpty()) {
			UserData user = new UserData(longFriendUserId, stringName,"","",4);
			sqlite.addFriendData(getApplicationContext(), user);
		}
		sqlite.setFriendRequested(getApplicationContext(), longFriendUserId,true);
		// The loader post goes through postHandler, so listeners run on the handler's thread after
		// the database writes above have completed.
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageLoaderHolder.loader.post( new GCMPacketData(18, 0, 0, null));
			}
		});
		//-------------------------------------
		// 通知を上げる
		//-------------------------------------
		String title = getString(R.string.gcm_friend_request_title);
		String message = getString(R.string.gcm_friend_request,stringName);

		// With is_hero false, the sender's saved bitmap becomes the icon; otherwise a color icon
		// is built from the id and name.
		showNotification(getApplicationContext(), -1, false, title, message, false, longFriendUserId, stringName, NOTIFICATION_ANY, 18, "ch_request");

	}

	/**
	 * Handles post_type 25 like a friend request but without a notification. If the sender is
	 * unknown, they are added with the phone number from post_content. InviteUserCheck is then set
	 * true and GCMPacketData 25 is posted.
	 */
	public final void analyzeInviteUser(JSONObject json) throws JSONException {

		// USERID
		if(!json.has("post_by")){
			return;
		}
		long longFriendUserId = Long.parseLong(json.get("post_by").toString());
		// USERNAME
		if(!json.has("post_user_name")){
			return;
		}
		String stringName = json.get("post_user_name").toString();

		// PHONENumber
		if(!json.has("post_content")){
			return;
		}
		String phoneNumber = json.get("post_content").toString();

		// 個CHAT追加
		SqliteWrapper sqlite = SqliteWrapper.getInstance();
		String nick_name = sqlite.getFriendName(getApplicationContext(),longFriendUserId);
		if(nick_name.isEmpty()) {
			UserData user = new UserData(longFriendUserId, stringName,"",phoneNumber,4);
			sqlite.addFriendData(getApplicationContext(), user);
		}

		sqlite.setSystemSettingValue(getApplicationContext(), "InviteUserCheck", true);
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageLoaderHolder.loader.post( new GCMPacketData(25, 0, 0, null));
			}
		});

	}

	/**
	 * Handles post_type 20, and only when the sender already exists locally. post_content is read
	 * with Boolean.parseBoolean, so only "true" in any letter case sets relation 1 and clears the
	 * request flag. Any other text leaves the data unchanged, yet GCMPacketData 20 is still
	 * posted.
	 */
	public final void analyzeFriendAccept(JSONObject json) throws JSONException {

		// USERID
		if(!json.has("post_by")){
			return;
		}
		long longFriendUserId = Long.parseLong(json.get("post_by").toString());

		// ACCPET
		if(!json.has("post_content")){
			return;
		}
		String accept = json.get("post_content").toString();
		SqliteWrapper sqlite = SqliteWrapper.getInstance();
		UserData data = sqlite.getUserData(getApplicationContext(), longFriendUserId,"");
		if(data==null) return;
		boolean acceptBool = false;
		acceptBool = Boolean.parseBoolean(accept);
		if(acceptBool) {
			data.setRelation(1);
			sqlite.updateFriendData(getApplicationContext(),data);
			sqlite.setFriendRequest(getApplicationContext(), data.getId(), false);
		}

		postHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageLoaderHolder.loader.post( new GCMPacketData(20, 0, 0, null));
			}
		});
	}

	/**
	 * Handles post_type 19 for a known user. "true" in post_content resets relation to 0 and
	 * clears the requested flag. The request flag is cleared in every case, then GCMPacketData 19
	 * is posted.
	 */
	public final void analyzeFriendRelease(JSONObject json) throws JSONException {

		// USERID
		if(!json.has("post_by")){
			return;
		}
		long longFriendUserId = Long.parseLong(json.get("post_by").toString());

		// ACCPET
		if(!json.has("post_content")){
			return;
		}
		String release = json.get("post_content").toString();
		SqliteWrapper sqlite = SqliteWrapper.getInstance();
		UserData data = sqlite.getUserData(getApplicationContext(), longFriendUserId,"");
		if(data==null) return;
		boolean releaseBool = false;
		releaseBool = Boolean.parseBoolean(release);
		if(releaseBool) {
			data.setRelation(0);
			sqlite.updateFriendData(getApplicationContext(), data);
			sqlite.setFriendRequested(getApplicationContext(), longFriendUserId,false);
		}
		sqlite.setFriendRequest(getApplicationContext(), longFriendUserId,false);
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageLoaderHolder.loader.post( new GCMPacketData(19, 0, 0, null));
			}
		});
	}

	/**
	 * Handles post_type 38. Invitations for a room this user is already joining or already invited
	 * to are ignored. The sender's stored friend name is preferred, and post_user_name is required
	 * only when none is stored. ResetRoomListChecker is set to 1 here, and this method does not
	 * reset it.
	 */
	public final void analyzeRoomInvitation(JSONObject json) throws JSONException {

		// ROOMID
		if(!json.has("room_id")){
			if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			}
			return;
		}
		long roomId = Long.parseLong(json.get("room_id").toString());
		SqliteWrapper sqlite = SqliteWrapper.getInstance();
		int position = sqlite.getRoomPosition(getApplicationContext(), roomId);
		if (SettingRoomLogic.CLIENT_TYPE.isJoining(position)) {
			if (ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			}
			return;
		}
		if (position == SettingRoomLogic.CLIENT_TYPE.INVITED.getIndex() ) {
			if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			}
			return;
		}
		// dispatchMessage already required post_type, so it is present here; it is read again as
		// an int and passed to the notification intent.
		if(!json.has("post_type")){
			if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			}
			return;
		}

		int postType = Integer.parseInt(json.get("post_type").toString());


		// USERID
		if(!json.has("post_by")){
			if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			}
			return;
		}
		long postBy = Long.parseLong(json.get("post_by").toString());
		String name = sqlite.getFriendName(getApplicationContext(), postBy,true);

		if(name.isEmpty()) {
			// USERNAME
			if (!json.has("post_user_name")) {
				if (ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
				}
				return;
			}
			name  = json.get("post_user_name").toString();
		}
		sqlite.setSystemSettingValue( getApplicationContext(),"ResetRoomListChecker",1);
		postHandler.post(new Runnable() {

			@Override
			public void run() {
				ImageLoaderHolder.loader.post( new GCMPacketData(38, 0, 0, null));
			}
		});

		String title = getString(R.string.room_invitation_title);
		String message = getString(R.string.room_invitation_message, name);
		showNotification(getApplicationContext(), roomId, false, title, message, false, postBy, name, NOTIFICATION_ANY, postType,"ch_request");

	}

	/**
	 * Handles post_type 15. A room missing from the database keeps openness -1 and is notified
	 * with the JSON room_name, using the room id as the icon user id. PUBLIC rooms also need their
	 * hero notification setting on. For PRIVATE rooms, the opponent's id and stored friend name
	 * are used instead, and without a stored name nothing is shown.
	 */
	public final void analyzeRoomStart(JSONObject json) throws JSONException {

		// ROOMID
		if(!json.has("room_id")){
			return;
		}
		final long roomId = Long.parseLong(json.get("room_id").toString());

		// ROOMNAME
		if(!json.has("room_name")){
			return;
		}
		String name = json.get("room_name").toString();
		SqliteWrapper sqlite = SqliteWrapper.getInstance();
		int openness = -1;
		DetailRoomData data = sqlite.getDetailRoomData(getApplicationContext(), roomId);
		if( data != null ) {
			openness = data.getOpenness();
		}
		if( openness == RoomData.OPENNESS.PUBLIC.getIndex() && !sqlite.isHeroNotificationEnabled(getApplicationContext(), roomId) ) {
			return;
		}
		long notifyId = roomId;
		if( data != null && openness==RoomData.OPENNESS.PRIVATE.getIndex() ) {
			notifyId = data.getOpponentUserId();
			name = SqliteWrapper.getInstance().getFriendName(getApplicationContext(), notifyId,true);

			if(name.isEmpty())
				return;
		}

		//-------------------------------------
		// 通知を上げる
		//-------------------------------------
		String title = name;
		String message = getString(R.string.gcm_start_hero);

		// is_hero true makes showNotification use the room's root bitmap as the icon, falling back
		// to a color icon from notifyId and name.
		showNotification(getApplicationContext(), roomId, false, title, message, true, notifyId, name,  NOTIFICATION_ANY, 15,"ch_cast");
	}

	/**
	 * Handles post_type 9 by marking the post read in the database, then posting GCMPacketData 9
	 * with the room and post ids.
	 */
	public final void analyzeReadUpdate(JSONObject json) throws JSONException {
		// ROOMID
		if(!json.has("room_id")){
			return;
		}
		final long roomId = Long.parseLong(json.get("room_id").toString());

		// POSTID
		if(!json.has("post_id")){
			return;
		}
		final int postId = Integer.parseInt(json.get("post_id").toString());

		SqliteWrapper.getInstance().markChatLogRead(getApplicationContext(),
				roomId,
				postId);

		postHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageLoaderHolder.loader.post( new GCMPacketData(9, roomId, postId, null));
			}
		});
	}

	/**
	 * Handles post_type 13 by setting StampPresentCheck; the JSON content is not read.
	 */
	private void analyzeStampPresent(JSONObject json) throws JSONException {
		SqliteWrapper.getInstance().setSystemSettingValue(getApplicationContext(),"StampPresentCheck",true);
	}

	/**
	 * Handles post_type 23. For a room known locally, this user's row for the room gets position
	 * 4, and a null writable database skips only that update. The client type is set to BEAST and
	 * GCMPacketData 23 is posted whether or not the room was found.
	 */
	public final void analyzeRoomExit(JSONObject json) throws JSONException {

		// ROOMID
		if(!json.has("room_id")){
			return;
		}
		final long roomId = Long.parseLong(json.get("room_id").toString());

		SqliteWrapper sqlite = SqliteWrapper.getInstance();

		DetailRoomData room_data = sqlite.getDetailRoomData(getApplicationContext(), roomId);
		if(room_data!=null) {
			SQLiteDatabase db = sqlite.openWritableDatabase(getApplicationContext());
			if(db!=null) {
				sqlite.execSql(db, "UPDATE room_table SET position = 4 WHERE (room_id = " + roomId
						+ " AND as_whom = " + MainUserData.getInstance().getUserId() + ");");
			}
		}

		LinkcastLogic.getInstance().setClientType(roomId, SettingRoomLogic.CLIENT_TYPE.BEAST);

		postHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageLoaderHolder.loader.post( new GCMPacketData(23, roomId, 0, null));
			}
		});
	}

	/**
	 * Handles post_type 17. The icon is downloaded asynchronously. Only when saveUtilData succeeds
	 * are the stored icon path updated and Picasso's cached copy of that file invalidated, so
	 * later loads read the new image.
	 */
	public final void analyzeIconUpdate(JSONObject json) throws JSONException {
		// USERID
		if(!json.has("user_id")){
			return;
		}
		final long userId = Long.parseLong(json.get("user_id").toString());

		if(!json.has("icon_path")){
			return;
		}
		final String iconPath = json.get("icon_path").toString();

		ImageManager.getInstance().downloadImage(new ImageRequest(imageBaseUrl, iconPath), new BinaryListener() {
			@Override
			public void onBytes(byte[] bytes) {
				if (CommonVariable.getInstance().saveUtilData(userId, bytes)) {
					SqliteWrapper.getInstance().setUserIconPath(getApplicationContext(), userId, iconPath);
					File cachedFile = new File(CommonVariable.getInstance().getUtilPath(userId));
					Picasso.get().invalidate(cachedFile);
				}
			}
		});

	}

	/**
	 * Service creation runs on the main thread, so the handler made here posts to the main looper
	 * for the service's lifetime.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		postHandler = new Handler();
	}
	/**
	 * Notification id shared by most notifications, so a new one replaces the one still shown;
	 * wake-ups use 3 and missed calls a per-caller id.
	 */
	public static final int NOTIFICATION_ANY = 1000;

	/**
	 * Handles notification_type "wakeup", and all four keys are required. Only post_type 0, 4 and
	 * 29 choose a format string; any other type shows nothing. A locally stored friend name
	 * replaces user_name. The notification has no title and uses id 3, so each replaces the
	 * previous wake-up. It passes is_hero true, so the icon comes from the room's root bitmap.
	 */
	public final void analyzeWakeUp(JSONObject json) throws JSONException {

		if (Log.isEnabled()) Log.log("MyFcmListenerService", "analyzeNotificationWakeUp " + json.toString());

		if (!json.has("user_id") || !json.has("user_name") || !json.has("room_id") || !json.has("post_type")) {
			return;
		}
		long notifyId   = Long.parseLong(json.get("user_id").toString());
		String post_by  = json.get("user_name").toString();
		long room_id    = Long.parseLong(json.get("room_id").toString());
		int post_type   = Integer.parseInt(json.get("post_type").toString());
		int fmt = 0;
		switch ( post_type ) {
			case 0:
				fmt = R.string.notification_type_wakeup_text;
				break;
			case 4:
				fmt = R.string.notification_type_wakeup_image;
				break;
			case 29:
				fmt = R.string.notification_type_wakeup_file;
				break;
			default:
				return;
		}

		String name = SqliteWrapper.getInstance().getFriendName(getApplicationContext(),notifyId);
		if(name.isEmpty()){
			name = post_by;
		}
		showNotification(getApplicationContext(), room_id,false, null, getString(fmt,name), true, notifyId, name, 3,post_type,"ch_post");

	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		String from = message.getFrom();

		Map<String, String> data = message.getData();
		data.toString();
		// A message with an empty data map carries nothing to dispatch and is dropped.
		if(!data.isEmpty()) {
			data.toString();
			if(ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			}

			try {
				// The payload JSON is carried as a string under the "default" data key. A missing
				// value is ignored and an invalid value is caught as a JSONException.
				String payload = data.get("default");
				if (payload == null) {
					return;
				}
				JSONObject json = new JSONObject(payload);
				dispatchMessage(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Stores the new token in the default shared preferences under fcm_token with apply, which
	 * writes to disk asynchronously. It then sends a local fcm_token_received broadcast with no
	 * extras, so receivers must read the token from the preferences.
	 */
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("fcm_token", token).apply();
		Intent intent = new Intent("fcm_token_received");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Shows one system notification unless the room's TelreVo timing suppresses it. Tapping it
	 * opens MainTabActivity with the room id, post type and from_gcm. The large icon is a room or
	 * user bitmap, and the summary shows the unread count. When is_vibrate and NotificationDialog
	 * are both on, a NotificationActivity popup is launched; otherwise the notification gets high
	 * priority. notification_id decides which earlier notification it replaces.
	 */
	public static void showNotification(Context context, long roomId, boolean is_vibrate, String title, String message, boolean is_hero, long userId, String user_name ,int notification_id, int postType, String channelId) {

		SqliteWrapper sqlite = SqliteWrapper.getInstance();

		// For a TelreVo room, playbackState gives a time window, with its start taken from
		// duration and its end from updatedAt. While now falls inside that window, notifications
		// are suppressed, and a missing state clears the flag.
		if ( sqlite.isTelreVo(context, roomId) ) {
			PlaybackState playbackState = sqlite.getDelayTimeState(context, roomId);
			if ( playbackState != null ) {
				long currentTime = System.currentTimeMillis();
				Calendar now = Calendar.getInstance();
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				now.setTimeInMillis( currentTime );
				start.setTimeInMillis(playbackState.duration);
				end.setTimeInMillis(playbackState.updatedAt);
				boolean isTimeRespectiveMatch;
				// When paused is set, all three calendars are moved to 1970-01-01, so only the
				// time of day is compared and the window applies every day.
				if ( playbackState.paused ) {
					now.set(1970, 1-1, 1);
					start.set(1970, 1-1, 1);
					end.set(1970, 1-1, 1);
				}
				// A daily window whose start is later than its end crosses midnight, and only end
				// <= now < start lies outside it. Example: with start 22:00 and end 06:00, 23:00
				// and 05:00 match while 12:00 does not. Otherwise full timestamps are compared as
				// start <= now < end.
				if ( playbackState.paused && start.compareTo(end) > 0 ) {
					if ( Log.isEnabled() ) Log.warn(PlaybackState.class.getSimpleName(), "roomId:" + playbackState.position + " now:" + now.getTime() + " start:" + start.getTime() + " end:" + end.getTime());
					// 日をまたぐ範囲 ( end <= now < start 以外 )
					isTimeRespectiveMatch = !( now.compareTo(start) < 0 && now.compareTo(end) >= 0 );
				} else {
					if ( Log.isEnabled() ) Log.warn(PlaybackState.class.getSimpleName(), "roomId:" + playbackState.position + " now:" + now.getTime() + " start:" + start.getTime() + " end:" + end.getTime());
					// start <= now < end
					isTimeRespectiveMatch = now.compareTo(start) >= 0 && now.compareTo(end) < 0;
				}
				// repeatCount is a weekday bit mask, and 0 means every day matches.
				boolean isTimeRepeatMatch = true;
				if ( playbackState.repeatCount != 0 ) {
					Calendar weekOfDay = Calendar.getInstance(); weekOfDay.setTimeInMillis(currentTime);
					// For a daily window crossing midnight, a time before end belongs to the
					// previous day, so that day's bit is tested; for example, with a 22:00–06:00
					// window, Tuesday 02:00 checks Monday's bit.
					if ( playbackState.paused ) {
						now = Calendar.getInstance(); now.setTimeInMillis( currentTime );
						start = Calendar.getInstance(); start.setTimeInMillis(playbackState.duration);
						end = Calendar.getInstance(); end.setTimeInMillis(playbackState.updatedAt);
						now.set(1970, 1-1, 1);
						start.set(1970, 1-1, 1);
						end.set(1970, 1-1, 1);
						// 日をまたぐ範囲で now < end なら前日の曜日で判定
						if ( start.compareTo(end) > 0 && now.compareTo(end) < 0 ) {
							// check last day
							weekOfDay.add(Calendar.DAY_OF_MONTH, -1);
						}
					}
					// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and '-' binds before '<<'.
					// So Sunday tests bit 0 and Wednesday (4) tests 1 << 3 = 8; a repeatCount of 8
					// matches only Wednesdays.
					isTimeRepeatMatch = (1 << weekOfDay.get(Calendar.DAY_OF_WEEK)-1 & playbackState.repeatCount) != 0;
				}
				if ( Log.isEnabled() ) Log.warn("MyFcmListenerService", "notify: time:" + isTimeRespectiveMatch + " repeat:" + playbackState.paused + " week:" + isTimeRepeatMatch);
				// Suppress when inside the window and either the window is not daily or today's
				// weekday bit is set.
				if ( isTimeRespectiveMatch && ( !playbackState.paused || isTimeRepeatMatch ) ) {
					return;
				}
				// A non-daily window whose end has passed turns the TelreVo flag off, so later
				// messages skip this check.
				if ( !playbackState.paused && (currentTime >= playbackState.updatedAt ) ) {
					sqlite.setTelreVo( context, roomId, false );
				}
			} else {
				sqlite.setTelreVo( context, roomId, false );
			}
		}

		// The room update sound setting picks a raw resource; OFF leaves uri null, so no custom
		// sound is set.
		SoundSettingActivity.RoomUpdateSE roomUpdateSE = SoundSettingActivity.RoomUpdateSE.find((int) sqlite.getSystemSettingValue(context, "RoomUpdateSE"));

		//通知を鳴らす音
		Uri uri = null;
		if ( roomUpdateSE != SoundSettingActivity.RoomUpdateSE.OFF ) {
			try {
				uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + roomUpdateSE.rawId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// NotificationDialog defaults to 1 when first read, so the popup path is on until the
		// setting is changed.
		if(!sqlite.hasSystemSettingKey(context, "NotificationDialog")){
			sqlite.setSystemSettingValue(context,"NotificationDialog",1);
		}

		// ダイアログの通知がONなら画面を付ける。
		boolean is_wake_up = sqlite.getSystemSettingValue(context, "NotificationDialog")==1;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}

		Intent intent = new Intent(context, MainTabActivity.class);

		// ROOMIDを渡す
		intent.putExtra("room_id", roomId);
		intent.putExtra("from_gcm", true);
		intent.putExtra("post_type", postType);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent whose extras are overwritten by the latest call. Tapping any of them
		// therefore delivers the most recent room id and post type.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap icon;
		// Hero notifications use the room's root bitmap and others the user's saved bitmap; when
		// that is missing, a color icon is built from userId and user_name.
		if(is_hero) {
			icon = CommonVariable.getInstance().loadRootBitmap(roomId);
		}else{
			icon = CommonVariable.getInstance().loadUtilBitmap(userId);
		}
		if(icon==null){
			icon = CommonVariable.getInstance().createColorIcon(userId, user_name);
		}

		NotificationCompat.Builder builder;

		// Notification channels exist from Android O, so the channel key such as ch_post is
		// resolved through NotificationChannelManager there; older versions take a null channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = NotificationChannelManager.getChannelId(context, channelId);
			builder =  new NotificationCompat.Builder(context, id);
		}else{
			builder =  new NotificationCompat.Builder(context, (String) null);
		}
		builder.setLargeIcon(icon);
		builder.setSmallIcon(R.drawable.welvorix_icon_mini);

		builder.setColor(ContextCompat.getColor(context, R.color.green));
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setTicker(message);
		builder.setWhen(System.currentTimeMillis());
		// Vibration and lights come from the system defaults, while sound is added through
		// setSound only when a uri was chosen.
		int defaults = 0;
		defaults |= Notification.DEFAULT_VIBRATE;
		defaults |= Notification.DEFAULT_LIGHTS;

		builder.setDefaults(defaults);
		builder.setAutoCancel(true);

		if ( uri != null )
			builder.setSound(uri);

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
		style.setBigContentTitle(title);
		style.bigText(message);

		// The summary shows this user's total unread chat count with the unread plurals resource,
		// and is left out when the count is 0.
		int num = sqlite.getUnreadChatCount(context, MainUserData.getInstance().getUserId());
		if(num>0){
			String numMessage = context.getResources().getQuantityString(R.plurals.unread, num, num);
			style.setSummaryText(numMessage);
		}

		// Activityをつけるなら
		if(is_vibrate && is_wake_up) {
			// ポップアップにより画面点灯
			Intent intentPopup = new Intent(context,NotificationActivity.class);

			// A random request code below 100000 gives each popup its own PendingIntent. send()
			// starts NotificationActivity at once rather than on tap, and a cancelled intent is
			// only printed.
			PendingIntent popup = PendingIntent.getActivity(context, (int) (Math.random() * 100000), intentPopup, PendingIntent.FLAG_UPDATE_CURRENT);

			try {
				popup.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}

		}else{
			// Without the popup, the notification is shown with category service and high priority
			// instead.
			builder.setCategory("service");
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		}

		builder.setContentIntent(pending);

		//NOTIFICATIONマネージャー
		manager.notify(notification_id, builder.build());
	}

	// ルームの投稿を転送する
	public static void relayPost(String sid, final long roomId, final int postId, final long postBy) {
		// Does nothing for a null sid. Otherwise it tries to connect LinkcastLogic with the
		// address from getIpAddress2 and this user's id; a connect failure is printed and the send
		// is still attempted. sid is parsed with Long.parseLong, so it must be a decimal number,
		// or a NumberFormatException leaves this method.
		if(sid != null) {
			try {
				String publicIP = BaseApplication.instance.getIpAddress2();

				if(Log.isEnabled()) Log.log("MyFcmListenerService", "localIP:" + publicIP);
				LinkcastLogic.getInstance().connect(publicIP, MainUserData.getInstance().getUserId() + "");
			} catch (Exception e) {
				e.printStackTrace();
			}

			LinkcastLogic.getInstance().sendP2pImage(Long.parseLong(sid), roomId, postId, RoomLogic.P2P_IMAGE_TYPE.POST,postBy,false);
		}
	}

	// ルームの投稿を受け取る
	public final void analyzeRoomPost(JSONObject json) throws JSONException{
		// Handles post_type 31 for a room known locally. For a PRIVATE-openness room the peer id
		// is the room's id text; otherwise net_id from the JSON is required. The send waits for
		// loginThenRun's version check.
		if(!json.has("room_id")) return;
		final long roomId = Long.parseLong(json.get("room_id").toString());
		if(!json.has("post_id")) return;
		final int postId = Integer.parseInt(json.get("post_id").toString());
		SqliteWrapper sqlite =  SqliteWrapper.getInstance();

		DetailRoomData data = sqlite.getDetailRoomData(getApplicationContext(), roomId);

		if(data != null) {
			final boolean isG = data.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex();
			final String ip_adress;

			if(isG) {
				ip_adress = data.getIdText();
			}else{
				if(!json.has("net_id")) return;
				ip_adress = json.get("net_id").toString();
			}

			loginThenRun(new Runnable() {
				@Override
				public void run() {
					sendRoomPostWithFlag(MyFcmListenerService.this, isG, ip_adress, roomId, postId);
				}
			});

		}
	}

	// 送信 post
	public static void sendRoomPost(MyFcmListenerService myFcm, String sid, final long roomId, final int postId, final int postType, final boolean encode) {
		// Connects like relayPost, then maps postType to a P2P image type, and an UNKNOWN type
		// queues nothing. The queued item is sent at once only when the native handle is non-zero
		// and getPeersNumWelvorix reports at least one peer for that id; otherwise it stays
		// queued.
		if(sid != null) {
			try {
				String publicIP = BaseApplication.instance.getIpAddress2();

				if(Log.isEnabled()) Log.log("MyFcmListenerService", "localIP:" + publicIP);
				LinkcastLogic.getInstance().connect(publicIP, MainUserData.getInstance().getUserId() + "");
			} catch (Exception e) {
				e.printStackTrace();
			}

			LinkcastLogic p = LinkcastLogic.getInstance();
			long ango_id = Long.parseLong(sid);
			final long myId = MainUserData.getInstance().getUserId();
			RoomLogic.P2P_IMAGE_TYPE type = LinkcastLogic.toImageType(postType);
			if(type != RoomLogic.P2P_IMAGE_TYPE.UNKNOWN) {
				p.setActive(true);
				p.roomLogic.queueImagePost(ango_id, roomId, postId, type, myId, encode);
				long welvorix = p.welvorixHandle;
				if(welvorix!=0 && AppUtils.welvorixNative.getPeersNumWelvorix(welvorix, ango_id, (byte)1)>0){
					p.roomLogic.sendQueued(ango_id);
				}
			}
		}
	}

	// 送信
	public static void sendRoomPostWithFlag(MyFcmListenerService myFcm, boolean isG, String sid, final long roomId, final int postId) {
		// Same connect, queue and conditional send as sendRoomPost, but it queues through
		// queuePost with the isG flag and without a type check.
		if(sid != null) {
			try {
				String publicIP = BaseApplication.instance.getIpAddress2();

				if(Log.isEnabled()) Log.log("MyFcmListenerService", "localIP:" + publicIP);
				LinkcastLogic.getInstance().connect(publicIP, MainUserData.getInstance().getUserId() + "");
			} catch (Exception e) {
				e.printStackTrace();
			}

			LinkcastLogic p = LinkcastLogic.getInstance();
			long ango_id = Long.parseLong(sid);
			final long myId = MainUserData.getInstance().getUserId();
			p.setActive(true);
			p.roomLogic.queuePost(isG, ango_id, roomId, postId, myId);
			long welvorix = p.welvorixHandle;
			if(welvorix!=0 && AppUtils.welvorixNative.getPeersNumWelvorix(welvorix, ango_id, (byte)1)>0){
				p.roomLogic.sendQueued(ango_id);
			}
		}
	}

	/**
	 * Handles post_type 24: for a known room, post_data goes to the peer under the room's id text
	 * after the version check.
	 */
	public final void analyzePostData(JSONObject json) throws JSONException{
		if(!json.has("room_id")) return;
		final long roomId = Long.parseLong(json.get("room_id").toString());
		if(!json.has("post_data")) return;
		final String postData = json.get("post_data").toString();

		SqliteWrapper sqlite =  SqliteWrapper.getInstance();

		DetailRoomData data = sqlite.getDetailRoomData(getApplicationContext(), roomId);
		if (data != null) {
			final String ip_adress = data.getIdText();

			loginThenRun(new Runnable() {
				@Override
				public void run() {
					sendMultiPost(MyFcmListenerService.this, ip_adress, roomId, postData);
				}
			});
		}
	}

	public static void sendMultiPost(MyFcmListenerService myFcm, String sid, final long roomId, final String postDataStr) {

		// post_data is a comma-separated list of post ids; for example, "3,7,12" queues three
		// items. Each entry must parse as an int, and a bad one throws and stops the loop, leaving
		// earlier entries queued. The queue is flushed at once only when a peer is reported.
		if (sid != null) {
			try {
				String publicIP = BaseApplication.instance.getIpAddress2();

				if(Log.isEnabled()) Log.log("MyFcmListenerService", "localIP:" + publicIP);
				LinkcastLogic.getInstance().connect(publicIP, MainUserData.getInstance().getUserId() + "");
			} catch (Exception e) {
				e.printStackTrace();
			}

			LinkcastLogic p = LinkcastLogic.getInstance();
			long ango_id = Long.parseLong(sid);
			p.setActive(true);
			String[] idlist = postDataStr.split(",");
			for (String id : idlist) {
				p.roomLogic.queuePostData(ango_id, roomId, Integer.parseInt(id));
			}
			long welvorix = p.welvorixHandle;
			if(welvorix!=0 && AppUtils.welvorixNative.getPeersNumWelvorix(welvorix, ango_id, (byte)1)>0){
				p.roomLogic.sendQueued(ango_id);
			}
		}
	}


	public static void loginThenRun(final Runnable task) {

		// The task runs only from onFinish; the maintenance, forced update and auth failure
		// callbacks drop it. A null task is allowed and simply skipped.
		LoginLogic.checkVersion(BaseApplication.instance.getBuildNumber(), null, null, false, new VersionCheckListener() {
			@Override
			public void onMaintenance() {
			}

			@Override
			public void onForceUpdate(String updateUrl) {

			}
			private void goNext() {
				if(task!=null) {
					task.run();
				}
			}
			@Override
			public void onAuthFailed() {
			}

			@Override
			public void onFinish() {
				goNext();
			}
		});
	}
	/**
	 * Maps a post type to preview text: fixed strings for 29, 28, 32, 4, 3 and 35, and the content
	 * itself for 0 unless masked. Types 34 and 36 give "", and 52 gives the forwarded string only
	 * when userId, the source user, is this user. Any other type returns null, which notifyChatLog
	 * treats as a post to neither save nor show.
	 */
	public static String getPostPreviewText(byte postType, boolean mask, String postContent,long userId){
		String content = null;
		Resources res = BaseApplication.instance.getResources();
		switch(postType) {
			case 29:
				content = res.getString(R.string.gcm_file);
				break;
			case 28:
				content = res.getString(R.string.gcm_location);
				break;
			case 32:
				content = res.getString(R.string.gcm_contact);
				break;
			case 4:
				content = res.getString(R.string.gcm_image);
				break;
			case 0:
				content = (mask)?res.getString(R.string.gcm_text):postContent;
				break;
			case 3:
				content = res.getString(R.string.gcm_stamp);
				break;
			case 35:
				content = res.getString(R.string.gcm_questionnaire);
				break;
			case 52:
				if(userId == MainUserData.getInstance().getUserId()) {
					//	　転送された場合は真っ暗
					content = res.getString(R.string.gcm_forwarded);
				}else {
					content = "";
				}
				break;
			case 34:
			case 36:
				content = "";
				break;
		}

		return content;
	}

	// ルームの投稿を受け取る
	public final void analyzeEncodedPost(JSONObject json) throws JSONException{
		// Handles post_types 16 and 56. Both the room and the stored chat log must exist, and the
		// post type comes from the stored log, not the JSON. base64_encode defaults to true when
		// absent; when present, only "true" in any case keeps it true.
		if(!json.has("room_id")) return;
		final long roomId = Long.parseLong(json.get("room_id").toString());
		if(!json.has("post_id")) return;
		final int postId = Integer.parseInt(json.get("post_id").toString());
		SqliteWrapper sqlite =  SqliteWrapper.getInstance();

		DetailRoomData data = sqlite.getDetailRoomData(getApplicationContext(), roomId);
		ChatLogData chatLog = sqlite.getChatLog(getApplicationContext(),roomId,postId);
		boolean encoded = true;
		if(json.has("base64_encode")) {
			encoded = Boolean.parseBoolean(json.get("base64_encode").toString());
		}
		if(data != null && chatLog != null) {
			final String ip_adress = data.getIdText();
			final int postType = chatLog.getPostType();
			final boolean encodeFinal = encoded;
			loginThenRun(new Runnable() {
				@Override
				public void run() {
					sendRoomPost(MyFcmListenerService.this, ip_adress, roomId, postId,postType,encodeFinal);
				}
			});
		}
	}

	// ルームの投稿を受け取る
	public final void analyzeRoomChat(JSONObject json) throws JSONException{

		// ROOMID
		if(!json.has("room_id")){
			return;
		}
		// Handles post_type 11, and every key is required. post_content must hold an int naming a
		// CLIENT_TYPE. It is applied to LinkcastLogic before the room position check, so it takes
		// effect even when the post is then ignored.
		final long roomId = Long.parseLong(json.get("room_id").toString());

		// POSTID
		if(!json.has("post_id")){
			return;
		}
		final int postId = Integer.parseInt(json.get("post_id").toString());
		// ユーザーID取得
		if(!json.has("post_by")){
			return;
		}
		final long postBy = Long.parseLong(json.get("post_by").toString());

		// ユーザーIDNAME取得
		if(!json.has("post_user_name")){
			return;
		}
		final String postUserName = json.get("post_user_name").toString();

		// 日付取得
		if(!json.has("post_at")){
			return;
		}
		final long postAt = Long.parseLong(json.get("post_at").toString());

		// クライアント
		if(!json.has("post_content")){
			return;
		}
		final String postContent = json.get("post_content").toString();

		final int postType = 11;

		LinkcastLogic.getInstance().setClientType(roomId, SettingRoomLogic.CLIENT_TYPE.valueOf(Integer.parseInt(postContent)));
		SqliteWrapper sqlite =  SqliteWrapper.getInstance();

		final int position = sqlite.getRoomPosition(getApplicationContext(), roomId);
		// Only a room with position -1 or 3 continues; the chat log is built with type 11 and
		// handed to loader listeners without being saved.
		if ( position != -1 && position != 3 ) {
			return;
		}
		final ChatLogData chatLog = ChatLogData.create(roomId, postId, postType, postBy, postUserName, postAt, postContent);

		postHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageLoaderHolder.loader.post( new GCMPacketData(11, roomId, postId, chatLog));
			}
		});
	}

	/**
	 * Handles post_type 33 when it is addressed to this user. The type is mapped through
	 * CallLogic.NOTIFY_TYPE and switched on its ordinal. Ordinal 1 prepares the private room and
	 * starts the call. Ordinal 4 may show a call_missed_message notification and end a matching
	 * call. Any other value only posts a CallNotice.
	 */
	public final void analyzeCallMessage(JSONObject json) throws JSONException{
		if ( Log.isEnabled() ) Log.warn("MyFcmListenerService", "analyzeCallMessage");

		if ( !json.has("call_id") ) {
			return;
		}
		final String callId = json.get("call_id").toString();

		if ( !json.has("from") ) {
			return;
		}
		final long from = Long.parseLong(json.get("from").toString());

		if ( !json.has("to") ) {
			return;
		}
		long to = Long.parseLong(json.get("to").toString());
		// A call addressed to another user id is ignored.
		if ( MainUserData.getInstance().getUserId() != to ) {
			return;
		}

		if ( !json.has("type") ) {
			return;
		}
		final int type = Integer.parseInt(json.get("type").toString());

		// default sits between the cases, but the switch still matches 1 and 4 directly; each
		// block ends with break or the end of the switch, so nothing falls through.
		switch ( CallLogic.NOTIFY_TYPE.getType(type).ordinal() ) {
			case 1: {
				SqliteWrapper sqlite = SqliteWrapper.getInstance();
				// If the caller has no private room, one is created from room_id, net_id and
				// room_name with PRIVATE openness. If any of those keys is missing, or the insert
				// fails, the call is dropped.
				long roomId = sqlite.findPrivateRoomId(getApplicationContext(), from);
				if ( roomId == -1 ) {
					if ( !json.has("room_id") || !json.has("net_id")  || ! json.has("room_name") ) {
						return;
					}
					roomId = Long.parseLong(json.get("room_id").toString());
					long netId = Long.parseLong(json.get("net_id").toString());
					String roomName = json.get("room_name").toString();
					RoomData roomData = new RoomData(roomId, netId);
					DetailRoomData detailRoomData = new DetailRoomData(roomData, 0, 0, 0, 1, 0);
					detailRoomData.setRoomName(roomName);
					detailRoomData.setOpenness(RoomData.OPENNESS.PRIVATE.getIndex());
					if ( !sqlite.addRoomData(getApplicationContext(), detailRoomData) ) {
						return;
					}
				}
				// A type 33 chat entry holding the call id is stored only when post_id, post_at
				// and post_user_name are all present; the call starts either way.
				if ( json.has("post_id") && json.has("post_at")  && json.has("post_user_name") ) {
					int post_id = Integer.parseInt(json.get("post_id").toString());
					long post_at = Long.parseLong(json.get("post_at").toString());
					String post_user_name = json.get("post_user_name").toString();
					ChatLogData chatlogData = ChatLogData.create(roomId, post_id, 33, from, post_user_name, post_at, callId);
					sqlite.addChatData(getApplicationContext(), chatlogData);
				}
				// CallStartTask runs on postHandler and either starts the call service or, if a
				// call logic already exists, posts a CallNotice.
				postHandler.post(new CallStartTask(this, callId, from, type, roomId));
				break;
			}
			default: {
				postHandler.post(new Runnable() {
					@Override
					public void run() {
						ImageLoaderHolder.loader.post(new CallNotice(callId, from, CallLogic.NOTIFY_TYPE.getType(type)));
					}
				});
				break;
			}
			case 4: {
				SqliteWrapper sqlite = SqliteWrapper.getInstance();
				long roomId = sqlite.findPrivateRoomId(getApplicationContext(), from);
				// room_id from the JSON is used only when the caller has no private room; if it is
				// absent too, roomId stays -1 and is passed on as is.
				if ( roomId == -1 && json.has("room_id") ) {
					roomId = Long.parseLong(json.get("room_id").toString());
				}
				CallLogic callLogic = CallManager.getInstance().getCallLogic();
				boolean is_match_callid = CallManager.getInstance().isCurrentCall(callId);
				boolean is_incall =  callLogic!=null && callLogic.callState == CallLogic.CALL_STATE.IN_CALL;

				boolean is_my_call = false;
				try {
					// Compares the second underscore-separated part of the call id with this
					// user's id; for example, "5_42_x" is this user's call when the id is 42. A
					// missing part or non-numeric text is printed and leaves is_my_call false.
					is_my_call = MainUserData.getInstance().getUserId() == Long.parseLong(callId.split("_")[1]);
				}catch(Exception e){
					e.printStackTrace();
				}
				// Notify unless this user placed the call, or the call id is the current one and
				// still IN_CALL. Without a stored friend name, nothing is shown or stopped.
				if (!is_my_call &&(!is_match_callid || !is_incall)) {
					String userName =	SqliteWrapper.getInstance().getFriendName(getApplicationContext(),from,true);
					if(userName != null && !userName.isEmpty()) {
						// Each caller gets its own notification slot: from 42 gives id 1042, and
						// the modulo keeps a non-negative sum below Integer.MAX_VALUE before the
						// cast.
						int notifyId = (int)((from + 1000) % Integer.MAX_VALUE);
						showNotification(getApplicationContext(), roomId, false, userName ,getString(R.string.call_missed_message,userName), false, from, userName, notifyId, 33, "ch_post");
						// When the ended call is the current one but not in progress, the call
						// service is stopped and the call logic cleared, so a later CallStartTask
						// can start a new session.
						if (is_match_callid) {
							if ( Log.isEnabled() ) Log.warn("MyFcmListenerService", "stopService: CallService");
							stopService(new Intent(getApplicationContext(), CallService.class));
							CallManager.getInstance().setCallLogic(null);
						}
					}
				}
				// Loader listeners receive the CallNotice in every ordinal-4 case, after any
				// notification or cleanup above.
				postHandler.post(new Runnable() {
					@Override
					public void run() {
						ImageLoaderHolder.loader.post(new CallNotice(callId, from, CallLogic.NOTIFY_TYPE.getType(type)));
					}
				});
			}
		}
	}

}
