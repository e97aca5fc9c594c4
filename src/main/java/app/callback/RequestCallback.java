/*
 * Sharing takes the invite URL, and getInviteUrl returns the one that was kept.
 */
package app.callback;

/**
 * The invite screen: it shares the invite link and keeps the last one.
 */
public interface RequestCallback {

    void close();

    void showConnectionError();

    void shareInviteUrl(String url);

    String getInviteUrl();
}
