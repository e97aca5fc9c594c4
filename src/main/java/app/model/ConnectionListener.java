/*
 * Receives connection outcomes: errors, plain text, forced update text, maintenance, and
 * successful authentication.
 */
package app.model;

public interface ConnectionListener {
    void onError(Exception e);
    void onText(String text);
    void onForceVersionUp(String text);
    void onMaintenance();
    void onAuthSuccess();
}
