/*
 * VersionCheckListenerManager calls maintenance, forced update and auth failure from here;
 * onFinish is never called there.
 */
package app.model;

public interface VersionCheckListener {
    void onMaintenance();
    void onForceUpdate(String url);
    void onFinish();
    void onAuthFailed();
}
