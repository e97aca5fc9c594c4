/*
 * Declares an empty interface that the chat list adapter implements.
 */
package app.chatlog.viewholder;

public interface ChatListCallbacks {
}
