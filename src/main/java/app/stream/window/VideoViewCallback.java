/*
 * Callbacks a view provides: take a source, report its size, and refresh.
 */
package app.stream.window;

public interface VideoViewCallback {
    void onSource(ImageSource source);

    int getViewWidth();
    int getViewHeight();

    void onRefresh();
}
