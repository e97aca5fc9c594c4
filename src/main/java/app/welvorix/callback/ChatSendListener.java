/*
 * Carries the arguments of one image send and reacts to the chat-log outcome. When both the post
 * id and the guest id are -1, the image goes straight to sendImage. Otherwise it is sent to a room
 * target through sendImageToRoom with a ChatTextSendCallback, whose submit or cancel later leads
 * back to sendImage. onBegin and onResumed run the same cleanup: the message leaves the pending
 * set, the share logic and the prepare listener are notified, and the current room logic gets a
 * retry notice.
 */
package app.welvorix.callback;

import app.welvorix.callback.WelvorixLogic;
import app.model.ChatListener;
import app.model.PrepareListener;
import app.storage.Log;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class ChatSendListener implements ChatListener {

  public final WelvorixLogic welvorixLogic;

  public final long roomId;

  public final byte[] imageData;

  public final long messageId;

  public final PrepareListener prepareListener;

  public final long retryId;

  public final boolean retry;

  public ChatSendListener(WelvorixLogic logic, long roomId, byte[] imageData, long messageId,
      PrepareListener prepareListener, long retryId, boolean retry) {
    this.welvorixLogic = logic;
    this.roomId = roomId;
    this.imageData = imageData;
    this.messageId = messageId;
    this.prepareListener = prepareListener;
    this.retryId = retryId;
    this.retry = retry;
  }

  @Override public void onChatLog(ChatLogData chatLog, long postId, long guestId) {
    if (postId == -1 && guestId == -1) {
      welvorixLogic.sendImage(imageData, messageId, prepareListener, retryId, retry, chatLog);
    } else {
      // postId wins when both ids are set; for example, postId 7 and guestId 3 target 7.
      long targetId = postId != -1 ? postId : guestId;
      welvorixLogic.sendImageToRoom(-1, targetId, roomId, chatLog.getPostId(), imageData,
          new ChatTextSendCallback(this, chatLog));
    }
  }

  @Override public void onBegin() {
    if (Log.isEnabled()) {
      Log.log("WelvorixLogic", "sendImagePacket onThrowable");
    }
    // The pending entry is keyed by the roomId and messageId pair, the same pair passed to
    // onRoomAcked.
    welvorixLogic.pendingMessages.removePending(roomId, messageId);
    if (welvorixLogic.shareLogic != null) {
      welvorixLogic.shareLogic.onRoomAcked(roomId, messageId);
    }
    if (prepareListener != null) {
      prepareListener.onPrepared();
    }
    // The room logic is fetched when the callback fires rather than stored, and it is skipped when
    // null.
    RoomLogic roomLogic = welvorixLogic.getCurrentRoomLogic();
    if (roomLogic != null) {
      roomLogic.onRetrySend(roomId, retryId, retry);
    }
  }

  @Override public void onPaused() {

  }

  @Override public void onResumed() {
    if (Log.isEnabled()) {
      Log.log("WelvorixLogic", "sendImagePacket onFailure");
    }
    welvorixLogic.pendingMessages.removePending(roomId, messageId);
    if (welvorixLogic.shareLogic != null) {
      welvorixLogic.shareLogic.onRoomAcked(roomId, messageId);
    }
    if (prepareListener != null) {
      prepareListener.onPrepared();
    }
    RoomLogic roomLogic = welvorixLogic.getCurrentRoomLogic();
    if (roomLogic != null) {
      roomLogic.onRetrySend(roomId, retryId, retry);
    }
  }
}
