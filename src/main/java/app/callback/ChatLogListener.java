/*
 * Posts arrive as one list that may span several rooms; a missing file is named by its room id,
 * post id and message resource id.
 */
package app.callback;

import com.veldevo.welvorix.core.data.ChatLogData;

import java.util.ArrayList;

/**
 * Receives posts that arrive over the P2P link for any room, and file posts whose data is gone.
 */
public interface ChatLogListener {

    void onChatLogsReceived(ArrayList<ChatLogData> chatLogs);

    void notifyFileDataNone(long roomId, int postId, int messageResId);
}
