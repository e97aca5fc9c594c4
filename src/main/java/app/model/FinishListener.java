/*
 * A single callback with no arguments, fired when some work finishes.
 */
package app.model;

public interface FinishListener {

    void onFinish();

}
