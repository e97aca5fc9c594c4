/*
 * Declares five no-argument callbacks for a view to implement, one per outcome.
 */
package app.model;

public interface ViewListener {
    void onRegistThrowable();
    void onRegistOverlapError();
    void onRegistPhoneNumberError();
    void onRegistSuccess();
    void onRegistFailure();
}
