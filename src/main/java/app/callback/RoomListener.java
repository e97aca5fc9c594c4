package app.callback;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.chatlog.Stamp;
import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.completion.ImageCompletionData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import app.stream.split.RequestImageInfo;
import task.runner.model.PacketHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Callbacks for room state, casting, packets and chat logs. Implementations answer both events and
 * queries.
 */
public interface RoomListener {
    /**
     * Returns the post ids already notified for the given room id.
     */
    HashSet<Integer> getNotifiedPostIds(long l);
    void onRoomOpened();
    void onRoomClosed();
    void onCastStarted();
    void onCastStopped();
    void refreshWindow();

    void onPopCastChanged();
    void onMemberRegistered();
    void onPendingSent();
    void onCastStopSent();
    void onPendingRead();
    void onRestartSaved();
    void onDetached();
    void onPopCastCanceled();
    void onIdleCastStart();
    void onThreeDaysPassed();
    void onRestartCheck();
    void onHeroStarted();
    void onHeroStopped();
    void onRetrySend();
    void onTransferPending();
    void onCastTimerTick();
    void onPendingCountChanged();
    void onCheckedAt();
    void onPopularityUpdated();
    void onRestartIndexChanged();
    /**
     * Queried for a count, so it should return a number even when nothing is pending.
     */
    int getPendingCount(long l);
    /**
     * Loads the chat logs whose ids are in the collection.
     */
    ArrayList<ChatLogData> loadChatLogs(long l, Collection<Integer> collection);

    void onLocationShared(double lat, double lon, String text, float radius);
    void onPostTypeChanged(int type);
    void updateImageState(int id, ImageCompletionData.STATE state);
    void onCastFlagChanged(int fsId, boolean enabled);
    /**
     * Receives a single packet piece; loadedPart and payloadBlockCount describe where it sits.
     */
    void onHeroVideoPacketReceived(long roomId, byte loadedPart, int payloadBlockCount, byte[] payload, PacketHeader header);
    void addWeight(long l, int w);
    void onImageReceived(long lsArrayId, int packetSequenceNumber, RoomLogic.P2P_IMAGE_TYPE type, byte[] signalBytes);
    /**
     * The signal bytes start at signalBytesStart, not at zero.
     */
    void onFileReceived(long lsArrayId, int subcastUserId, byte[] signalBytes, int signalBytesStart);
    void onRetrySend(long sendingArrayId, long lsArrayId, boolean cnwifi);
    void onRetrySendText(long sendingArrayId, long lsArrayId, boolean cnwifi, String string);
    void onStringPacket(long lsArrayId, String string, byte[] signalBytes);
    void onPostIdsUpdated(long lsArrayId, Set<Integer> postIds);
    void setCastFlag(long l, boolean enabled);
    void showRoomDetail(DetailRoomData d);
    void setRoomData(RoomData data, boolean onMoveToScene);
    void onStampSelected(Stamp s);
    void onChatLogAdded(ChatLogData data);
    void onChatLogTimed(ChatLogData data, long dateTime);
    void showUser(UserData u);
    void showUserWithIndex(UserData me, int index);
    void showError(RoomLogic.ERROR_TYPE type);
    void moveToScene(RoomLogic.NEXT_SCENE next);
    void showMessage(String message);
    void showMessageWithId(String message, long tag);
    void showChatLogs(ArrayList<ChatLogData> list);
    void setPostIds(HashSet<Integer> postIds);
    void updateCompletionState(HashSet<Integer> postIds, CompletionData.STATE state);
    void setCasting(boolean casting);
    /**
     * Checked before a hero packet is accepted.
     */
    boolean isHeroPacketValid(long lsArrayId, int loadedPart, byte payloadBlockCount);
    /**
     * Returns the raw bytes stored for the friend and key.
     */
    byte[] getPacketBytes(long friendId, long f);
    void onCompletionRequested(int breakFlag);
    /**
     * Video counterpart of the hero packet callback.
     */
    void onVideoPacketReceived(long sendingArrayId, byte loadedPart, int payloadBlockCount, byte[] payload, PacketHeader header);
    void onCastRequestAccepted(long lsArrayId, int packetSequenceNumber);
    void onFileSent(long sendingArrayId, long fileId);
    void onTextPacket(long sendingArrayId, String senderNickname, byte[] signalBytes);
    void onChatLogRead(ChatLogData item);
    void onUserSelected(UserData u);
    void onMessageText(String text);
    void onIdsReceived(ArrayList<Long> selectedRoomIds);
    void onPostIdsReceived(HashSet<Integer> postIds);
    void setHeroFlag(boolean enabled);
    void onCompletionTimeout(int i);
    /**
     * Audio counterpart of the packet callbacks.
     */
    void onAudioPacketReceived(long sendingArrayId, byte loadedPart, int payloadBlockCount, byte[] payload, PacketHeader header);
    void onFileStatusChanged(long lsArrayId, int flag);
    void onImageSent(long sendingArrayId, long lsArrayId);
    void onNicknamedPacket(long lsArrayId, String senderNickname, byte[] signalBytes);
    void onChatLogFetched(ChatLogData item);
    void showUserInfo(UserData u);
    void showImageRequests(ArrayList<RequestImageInfo> images);
    void startHeroCast(boolean restart);
    void onFileReceiveTimeOut(int packetDataType);
    void setHeroStartedAt(long startedAt);
    /**
     * Data counterpart of the packet callbacks.
     */
    void onDataPacketReceived(long sendingArrayId, byte loadedPart, int payloadBlockCount, byte[] payload, PacketHeader header);
    void onFileRequestTimeOut(long sendingArrayId, int i);
    void onCastResponse(long lsArrayId, long sendingArrayId);
    void onSenderStringPacket(long lsArrayId, String senderNickname, byte[] signalBytes);
    void onChatLogUpdated(ChatLogData item);
    void showUserDetail(UserData u);
    void setFavoriteFlag(boolean enabled);
    void onImageReceiveTimeOut(int id);
    void onCastUpdate(long lsArrayId, int packetSequenceNumber);
    void requestFileThumbnail(ChatLogData data);
    void showUserTag(UserData u);
    void setReservationFlag(boolean enabled);
    byte[] loadThumbnail(long myPartyId, long lsId);
    void requestRoomInfo();
    void onFileProgress(int roomId);
    /**
     * The percentage is reported for the given lsId.
     */
    void onFileProgressUpdated(long lsId, int percentage);
    void onChatLogReceived(ChatLogData item);
    void showUserFavorite(UserData u);
    void setPublicFlag(boolean enabled);
    void onImageRequested(int id);
    void requestImageIfNeeded(ChatLogData data);
    void handleRegistration();
    void onChatLogChanged(ChatLogData item);
    /**
     * Decides whether a post of this type is shown.
     */
    boolean isDisplayable(int postType);
    void onCasterLeft(long lsArrayId);
    void onChatLogSeen(ChatLogData item);
    String getUserName(long id);
    void onChatLogHidden(ChatLogData item);
    /**
     * Counts keyed by id.
     */
    Map<Long, Integer> getCounts();
    void onOwnPostDeleted(long id);
    void onChatLogDeleted(ChatLogData item);
    /**
     * Looks up a chat log by id.
     */
    ChatLogData findChatLog(long id);
    void onLoaded();
    void onChatLogEdited(ChatLogData item);
    void onExit();
    void onPostNotify(long id);
    void onChatLogPosted(ChatLogData item);
    void onChatLogInserted(ChatLogData item);
    boolean isRoomOpen(long id);
    void onTextReceived(ChatLogData item);
    boolean isHostOf(long id);
    void onRoomLeft(long id);
    /**
     * Maps an id to the peer id.
     */
    long getPeerId(long id);
    /**
     * Maps a party id to its room id.
     */
    long getRoomIdFor(long myPartyId);
    void onCastReset();
    void onCreateDateHeader(long date);
    DetailRoomData getRoomDetail(long id);
    void onCastResumed();
    void onCastSuspended();
    void resetTimestamps(long lsArrayId);
    String getRoomTitle(long lsArrayId);
    void onVoiceReady();
    UserData getUser(long id);
    void onVideoReady();
    void onHeroEnded();
    boolean isPrivate(long lsArrayId);
    void onRegistrationNeeded();
    boolean isPublic(long lsArrayId);
    String getRoomCode(long lsArrayId);
    void onGuideShown();
}
