/*
 * Bridges a text prompt into an image send. A submitted text goes to the listener's room under the
 * chat log's post id, and ChatSendFinishCallback then continues with sendImage. A cancel skips the
 * text and calls sendImage directly with the same stored arguments.
 */
package app.welvorix.callback;

import app.model.SubmitListener;
import com.veldevo.welvorix.core.data.ChatLogData;

public class ChatTextSendCallback implements SubmitListener {

  public final ChatSendListener sendListener;

  public final ChatLogData chatLog;

  public ChatTextSendCallback(ChatSendListener sendListener, ChatLogData chatLog) {
    this.sendListener = sendListener;
    this.chatLog = chatLog;
  }

  @Override public void onSubmit(String text) {
    sendListener.welvorixLogic.sendText(sendListener.roomId, chatLog.getPostId(), -1L, text,
        new ChatSendFinishCallback(this));
  }

  @Override public void onCancelled() {
    sendListener.welvorixLogic.sendImage(sendListener.imageData, sendListener.messageId,
        sendListener.prepareListener, sendListener.retryId, sendListener.retry, chatLog);
  }
}
