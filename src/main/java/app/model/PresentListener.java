/*
 * One no-argument callback; StartCheckHandler keeps it as its fallback receiver.
 */
package app.model;

public interface PresentListener {
    void onPresent();
}
