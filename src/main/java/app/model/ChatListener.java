/*
 * Receives chat stream start, pause and resume, and each log entry with its room id and time.
 */
package app.model;

import com.veldevo.welvorix.core.data.ChatLogData;

public interface ChatListener {

    void onBegin();

    void onChatLog(ChatLogData log, long roomId, long lastChatTime);

    void onPaused();

    void onResumed();

}
