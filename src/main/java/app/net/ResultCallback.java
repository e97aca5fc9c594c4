/*
 * Receives a request's reply text, or the cause when the request fails.
 */
package app.net;

public interface ResultCallback {
	void onSuccess(String text) throws Exception;
	void onFailure(Exception e);
}
