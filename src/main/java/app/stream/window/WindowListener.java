/*
 * Receives a scale factor and a readiness signal from a window.
 */
package app.stream.window;

public interface WindowListener {
    void setScale(float scale);

    void onReady();
}
