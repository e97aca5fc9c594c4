/*
 * Two-step callback, first when preparation completes and then when the work finishes.
 */
package app.model;

public interface PrepareListener {

    void onPrepared();

    void onFinish();
}
