/*
 * Offers only a no-argument failure callback, so the receiver learns nothing about the cause.
 */
package app.model;

public interface SignalX {
    /** Sending failed: the screen shows its error. */
    void onFailure();
}
