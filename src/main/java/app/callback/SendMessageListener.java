/*
 * Callbacks for sending a message to rooms: per-id queries for sent state, message count and
 * message id; display of room lists, ChatLogData and SendMessageLogic errors; and events for
 * update, sending, sent, back, cancel, retry and close.
 */
package app.callback;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.SendMessageLogic;

import java.util.ArrayList;

public interface SendMessageListener {
    boolean isMessageSent(long myPartyId);
    int getMessageCount(long myPartyId);
    long getMessageId(long myPartyId);
    void onMessageUpdate();

    void onMessageSending();
    void onMessageBack();
    void showMessageRooms(ArrayList<RoomData> filter);
    void showMessageError(SendMessageLogic.ERROR_TYPE error);
    void showChatLog(ChatLogData item);
    void onMessageCancel();
    void onMessageRetry();
    void onMessageClose();
    void onMessageSent();
}
