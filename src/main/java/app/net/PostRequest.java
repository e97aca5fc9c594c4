/*
 * Starts a POST that carries the given text to the request's URL.
 */
package app.net;

public interface PostRequest {
	void execute(ImageRequest image, String text);
}
