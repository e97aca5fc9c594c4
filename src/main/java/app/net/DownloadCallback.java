/*
 * Receives a DownloadTask's result: either the downloaded bytes or the cause of failure.
 */
package app.net;

public interface DownloadCallback {
	void onDownloaded(byte[] bytes) throws Exception;
	void onFailure(Exception e);
}
