/*
 * Callbacks for paged loading: load start and end, refresh, next page and an empty result.
 */
package app.callback;

public interface PagedListener {
    void onPageLoadStart();
    void onPageLoadEnd();
    void onPageRefresh();
    void onPageNext();
    void onPageEmpty();
}
