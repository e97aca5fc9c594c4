/*
 * Resolves an address once, at construction: a null base or a path containing "://" is kept as is;
 * otherwise the path is appended to baseUrl with no separator added, so "img/a.png" needs a base
 * ending in "/".
 */
package app.net;

/**
 * One address on the server: an API endpoint, a page, or an image. A path that is already a full
 * URL is used as it is; any other path is put after baseUrl.
 */
public class ImageRequest {
	public final String url;

	public ImageRequest(String baseUrl, String path) {
		if (baseUrl == null || path.contains("://"))
			this.url = path;
		else
			this.url = baseUrl + path;
	}

	@Override
	public String toString() {
		return url;
	}
}
