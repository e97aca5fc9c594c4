/*
 * Told of a reset, and of time updates passed as a long.
 */
package app.model;

public interface ResetListener {
    void onReset();
    void onTime(long time);
}
