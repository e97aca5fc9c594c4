/*
 * Builds request objects only after session has been set. Every factory method returns null while
 * session is null, so callers must check the result.
 */
package app.net;

public class RequestFactory {
	public static Session session = null;

	public static TextRequest createTextRequest(ResultCallback cb) {
		if (session != null)
			return new AsyncTextGetRequest(cb);
		else
			return null;
	}

	public static PostRequest createPostRequest(ResultCallback cb) {
		if (session != null)
			return new AsyncPostRequest(cb);
		else
			return null;
	}

	public static DownloadRequest createDownloadRequest(ResultCallback cb) {
		if (session != null)
			return new AsyncUploadRequest(cb);
		else
			return null;
	}
}
