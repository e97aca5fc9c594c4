/*
 * A single-method interface, so a lambda can supply the action.
 */
package app.model;

/**
 * An action handed to the coin charge screen with a billing error; the screen runs it when the
 * user confirms the error dialog.
 */
public interface BillingSignal {
    void onConfirm();
}
