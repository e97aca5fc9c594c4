/*
 * A timer task that drives a room's periodic work through RoomLogic and its window. Each tick
 * sends pending requests. Every eleventh tick it also checks hero timeouts and casts, queries the
 * cast state at most once a minute, flushes deletions and reads, retries one failed post,
 * refreshes the window and call timer, and steps the room's popularity level with a server
 * request. The counters and flags it uses live on the shared RoomLogic, so their state persists
 * across ticks.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.chatlog.Stamp;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.stream.file.FileData;
import app.stream.file.LocationData;
import app.stream.file.ReceivedFile;
import app.storage.Log;

// ルームの定期処理 (保留リクエスト送信・再送・人気度の更新など)
public class RoomTickTask extends TimerTask {
	public final RoomLogic roomLogic;

	public RoomTickTask(RoomLogic roomLogic) {
		this.roomLogic = roomLogic;
	}

	@Override
	public void run() {
		// 保留中のリクエストを送信する
		roomLogic.sendPendingRequests();
		// 10回に1回だけ以下の処理を行う
		if (++roomLogic.pendingCount > 10) {
			roomLogic.pendingCount = 0;
			roomLogic.checkHeroTimeouts();
			
			roomLogic.checkCastFinish();
			roomLogic.checkCastVote();

			// This runs only while the hero is active, no cast start time is known, and at least
			// 60000 ms have passed since the last check.
			if (roomLogic.isHeroActive() && roomLogic.heroCastStartedAt <= 0L &&
					(System.currentTimeMillis() - roomLogic.lastCastCheckAt
							>= 60000)) {
				// The timestamp is updated before the ids are checked, so even a skipped query
				// waits another minute.
				roomLogic.lastCastCheckAt = System.currentTimeMillis();
				if (Log.isEnabled()) {
					Log.warn("RoomLogic", "checkHeroCastStartedAt");
				}
				{
					final WelvorixLogic logic = WelvorixLogic.getInstance();
					final long roomId = roomLogic.getNetworkRoomId();
					final long castRoomId = logic.castRoomId;
					// A zero cast room id or network room id leaves nothing to query, so the
					// native call is skipped.
					if (castRoomId != 0 && roomId != 0) {
						AppUtils.welvorixNative.sendQueryCastCheckWelvorix(castRoomId, roomId);
					}
				}
			}

			roomLogic.flushDeletionQueue();

			roomLogic.flushPendingReads();

			// 送信できていない投稿の再送
			{
				// retrySending blocks a new retry while one is in progress, and both the local and
				// network room ids must be positive.
				if (roomLogic.roomWindow != null
						&& roomLogic.retrySending == false) {
					final long localId = roomLogic.getRoomId();
					if (localId > 0) {
						final long networkId = roomLogic.getNetworkRoomId();
						if (networkId > 0) {
							// The flag is set before the lookup and cleared on each path that
							// sends nothing: no failed log, an unparseable stamp, or an unknown
							// type. After a post is dispatched it stays true, so this task starts
							// no further retry until the flag is cleared.
							roomLogic.retrySending = true;
							final ChatLogData d = roomLogic.roomWindow.getSendFailedChatLog(localId);
							if (d == null) {
								roomLogic.retrySending = false;
							} else {
								if (Log.isEnabled()) {
									Log.warn("RoomLogic", AppUtils.newBuilderWith("retrySend start. (") 
											.append(d.getPostAt())
											.append(")")
											.toString());
								}
								// isSelf goes only to the text, location and received-file posts;
								// the image, stamp and file posts take no such argument.
								final boolean isSelf = roomLogic.roomWindow.isRoomPinned(localId);
								switch (d.getPostType()) {
								case 0: // テキスト
									WelvorixLogic.getInstance().postMessage(
											localId, d.getPostContent(),
											networkId, d.getPostAt(),
											d.getTextSize(),
											isSelf,
											d.getDeletionReservationTime(),
											d.getDeletionType());
									break;
								case 28: // 位置情報
								{
									LocationData o =AppUtils.parseLocationData(d.getPostContent());
									final String name = o.name;
									final double lat = o.latitude;
									final double lng = o.longitude;
									final float accuracy = o.accuracy;
									WelvorixLogic.getInstance().sendLocation(localId, lat, lng,
											name, accuracy, networkId, d.getPostAt(),
											isSelf,
											d.getDeletionReservationTime(),
											d.getDeletionType());
								}
								break;
								case 4: // 画像
								{
									// The image bytes are read back from the window's stored
									// download for this post time.
									final byte[] data = roomLogic.roomWindow.readDownloadedFile(localId, d.getPostAt());
									WelvorixLogic.getInstance().postImage(localId,
											data, networkId, null, d.getPostAt(),
											d.getDeletionReservationTime(),
											d.getDeletionType());
								}
								break;
								case 3: // スタンプ
								{
									final Stamp stamp = AppUtils.parseStamp(d.getPostContent(), false);
									if (stamp == null) {
										roomLogic.retrySending = false;
									} else {
										WelvorixLogic.getInstance().postStamp(localId, stamp.getId(),
												stamp.getIndex(), networkId, d.getPostAt(),
												d.getDeletionReservationTime(),
												d.getDeletionType());
									}
								}
								break;
								case 29: // ファイル
								{
									final byte[] data = roomLogic.roomWindow.readFileData(localId, d.getPostAt());
									final FileData fileData = AppUtils.parseFileData(d.getPostContent());
									final String fileName = fileData.fileName;
									final String fileSize = fileData.fileSize;
									final String filePath = fileData.filePath;
									WelvorixLogic.getInstance().postRoomMessage(localId,
											fileName, fileSize, filePath, networkId, null,
											d.getPostAt(),
											d.getDeletionReservationTime(),
											d.getDeletionType(), data);
								}
								break;
								case 32: // 受信ファイル
								{
									ReceivedFile received = AppUtils.parseReceivedFile(d.getPostContent());
									final long mid = received.id;
									final String fileName = received.name;
									final String url = received.url;
									WelvorixLogic.getInstance().sendUserProfile(localId, mid, fileName, url,
											networkId, d.getPostAt(), isSelf,
											d.getDeletionReservationTime(),
											d.getDeletionType());
								}
								break;
								default:
									roomLogic.retrySending = false;
									break;
								}
							}
						}
					}
				}
			}
			if (roomLogic.roomWindow != null) {
				roomLogic.roomWindow.onRefresh();
			}
			
			if (roomLogic.roomWindow != null && roomLogic.isHeroActive()
					&& roomLogic.heroCastStartedAt > 0 ) {
				// This is the elapsed time since the cast started, on the server clock, clamped at
				// 0. For example, server time 1,000,500 and start 1,000,000 give 500.
				long remainingMergined = WelvorixLogic.getInstance().getServerTime()
				- roomLogic.heroCastStartedAt;
				if ( remainingMergined < 0 ) remainingMergined = 0;
				roomLogic.roomWindow.updateCallTimer(remainingMergined);
			}
			if (roomLogic.roomWindow != null) {
				roomLogic.roomWindow.refreshState();
			}
			// Popularity is raised only for rooms that are not private.
			if (!roomLogic.isPrivateRoom() ) {
				// A checkedAt of 0 marks the first check: it is set to now, and the level starts
				// at FIRST.
				if (roomLogic.checkedAt == 0) {
					roomLogic.checkedAt = System.currentTimeMillis();
					roomLogic.popularityIncrement = RoomLogic.PopularityIncrement.FIRST;
				}
				if (!RoomLogic.PopularityIncrement.isMaxLevel(roomLogic.popularityIncrement)) {
					// Each level's time is measured from the same checkedAt, which is never moved
					// forward here. At most one level is passed per eleven-tick block.
					if (roomLogic.checkedAt
							+ roomLogic.popularityIncrement.time < System
							.currentTimeMillis()) {
						if (Log.isEnabled()) {
							Log.warn("RoomLogic", AppUtils
									.newBuilderWith("checkPopularityIncrement: ")
									.append(roomLogic.popularityIncrement)
									.append(" popularity:")
									.append(roomLogic.popularityIncrement.popularity)
									.append("  time:")
									.append(roomLogic.popularityIncrement.time).toString());
						}
						// NullCallback ignores the reply, so the level advances below whether or
						// not the request succeeds.
						final PostRequest req = RequestFactory
								.createPostRequest(new NullCallback(roomLogic));
						JSONObject postData = new JSONObject();
						try {
							// room_id uses the local room id, not the network id used for retries.
							postData.put("room_id", roomLogic.getRoomId());
							postData.put("popularity", roomLogic.popularityIncrement.popularity);
							postData.put("res_code", 1);
							VersionCheckListenerManager.addCommonParams(postData);
						} catch (JSONException e) {
							// A JSONException is wrapped in a RuntimeException that escapes run().
							throw new RuntimeException(e);
						}
						((AsyncPostRequest) req).execute(ApiEndpoints.popularityEndpoint, postData.toString());
						if (Log.isEnabled()) {
							Log.warn("RoomLogic", AppUtils
									.newBuilderWith("checkPopularityIncrement: ")
									.append(roomLogic.popularityIncrement)
									.append(" → ")
									.append(roomLogic.popularityIncrement.next).toString());
						}
						// Once isMaxLevel is true, no more popularity requests are sent for this
						// room.
						roomLogic.popularityIncrement = roomLogic.popularityIncrement.next;
					}
				}
			}
		}
	}
}
