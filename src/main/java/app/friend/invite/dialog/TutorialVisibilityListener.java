/*
 * Declares two no-argument callbacks, onShow and onHide, for implementers.
 */
package app.friend.invite.dialog;

public interface TutorialVisibilityListener {
    void onShow();
    void onHide();
}
