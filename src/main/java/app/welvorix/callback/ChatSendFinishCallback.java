/*
 * Once a text send finishes, resumes the image send by calling sendImage with the arguments stored
 * on the originating ChatSendListener and the chat log held by the ChatTextSendCallback.
 */
package app.welvorix.callback;

import app.model.FinishListener;

public class ChatSendFinishCallback implements FinishListener {

  public final ChatTextSendCallback textCallback;

  public ChatSendFinishCallback(ChatTextSendCallback textCallback) {
    this.textCallback = textCallback;
  }

  @Override public void onFinish() {
    textCallback.sendListener.welvorixLogic.sendImage(textCallback.sendListener.imageData,
        textCallback.sendListener.messageId,
        textCallback.sendListener.prepareListener, textCallback.sendListener.retryId,
        textCallback.sendListener.retry, textCallback.chatLog);
  }
}
