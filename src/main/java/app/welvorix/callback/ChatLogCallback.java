/*
 * Continues a share once a chat log entry is added. It shows the entry on ShareLogic's view, loads
 * the chat and image bytes given at construction into ShareLogic, and then starts
 * sendSharedItemToRoom. When the log is cleared, it shows a connection error instead.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.ShareLogic;

import app.callback.ShareListener;
import app.model.ChatLogListener;

public class ChatLogCallback implements ChatLogListener {

    public ChatLogCallback(ShareLogic logic, ChatLogData chat, byte[] imageData) {
        this.logic = logic;
        this.data = chat;
        this.bytes = imageData;
    }

    @Override
    public void onChatAdded(ChatLogData data) {
        ShareListener shView = this.logic.view;
        if(shView != null) {
            shView.showShareChat(data);
        }
        // Resets the send position and queues the constructor's chat, not the data argument,
        // before sendSharedItemToRoom is called.
        this.logic.sendPosition = 0;
        this.logic.pendingChat = this.data;
        this.logic.imageData = this.bytes;
        this.logic.sendSharedItemToRoom();
    }

    @Override
    public void onClear() {
        ShareListener shView = this.logic.view;
        if(shView!= null) {
            shView.showShareError(ShareLogic.ERROR_TYPE.CONNECTION_ERROR);
        }
    }

    public final ChatLogData data;
    public final byte[] bytes;
    public final ShareLogic logic;
}
