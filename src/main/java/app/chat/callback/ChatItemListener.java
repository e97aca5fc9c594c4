/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package app.chat.callback;

public interface ChatItemListener {
}
