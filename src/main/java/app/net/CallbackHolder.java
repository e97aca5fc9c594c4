/*
 * Holds the DownloadCallback that a DownloadTask reports its result to.
 */
package app.net;

public  class CallbackHolder {
    public DownloadCallback callback = null;
    public CallbackHolder(DownloadCallback callback) {
        this.callback = callback;
    }

}
