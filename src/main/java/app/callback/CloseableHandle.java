/*
 * Closes the news screen, reports a connection error, or shows an array of articles.
 */
package app.callback;

import app.welvorix.data.Article;

/**
 * The news screen.
 */
public interface CloseableHandle {

    void close();

    void showConnectionError();

    void showArticles(Article[] articles);
}
