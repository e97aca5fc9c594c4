/*
 * Stand-in for the Android link-preview library (com.leocardz.link.preview.library): the callback
 * that TextCrawler.makePreview reports to, before the fetch and with its result.
 */
package com.leocardz.link.preview.library;

public interface LinkPreviewCallback {

    /** Called on the caller's thread before the page is fetched. */
    void onPre();

    /** Called on the main thread with the page's data; isNull is true when the page could not be read. */
    void onPos(SourceContent sourceContent, boolean isNull);
}
