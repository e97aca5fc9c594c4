/*
 * Receives show and hide notifications, neither of which carries arguments.
 */
package app.model;

public interface ShowListener {
    void onShown();
    void onHidden();
}
