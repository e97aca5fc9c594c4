/*
 * Two no-argument callbacks of the PIN lock setting; neither passes any data.
 */
package app.callback;

/**
 * Callbacks for the PIN lock setting: the setting was saved, or the user asks to leave the screen.
 */
public interface MarkerE {
    void onMarkerE();
    void onMarkerEDone();
}
