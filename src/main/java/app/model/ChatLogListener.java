/*
 * Told when the chat log is cleared or when one entry is added.
 */
package app.model;

import com.veldevo.welvorix.core.data.ChatLogData;

public interface ChatLogListener {

	public abstract void onClear();

	public abstract void onChatAdded(ChatLogData log);

}
