package app.friend.invite.dialog;

/**
 * Marker interface with no members.
 */
public interface FileListener {
}
