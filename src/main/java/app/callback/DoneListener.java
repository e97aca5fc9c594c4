/*
 * Callback with a no-argument action hook and a separate completion hook.
 */
package app.callback;

public interface DoneListener {

    void onAction();

    void onDone();
}
