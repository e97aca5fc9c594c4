/*
 * Posts a JSON string as a form field to a URL on a new thread and reports the outcome through a
 * ResultCallback. execute starts the thread. On it, doPost configures the connection through
 * setPosConnectionSetting, writes the body and reads the reply into a PostResult. The thread then
 * turns that PostResult into an onSuccess or onFailure call.
 */
package app.net;

import app.storage.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class AsyncPostRequest implements PostRequest {

	/**
	 * Read by the thread only when the request finishes, so replacing it after execute changes
	 * which callback receives the result.
	 */
	public ResultCallback callback = null;

	public AsyncPostRequest(ResultCallback callback) {
		this.callback = callback;
	}

	public void execute(ImageRequest image, String text) {
		if (Log.isEnabled())
			Log.warn("AsyncPost", "execute url:" + image + ", data:" + text);

		Thread thread = new Thread(new Runnable() {
			public void run() {
				Object result = doPost(image.url, text);
				// doPost returns null only when text is null, and that case is reported as a new
				// NullPointerException.
				if (result == null) {
					callback.onFailure(new NullPointerException());
				} else {
					try {
						PostResult post_result = ((PostResult) result);
						// A null body means doPost caught an exception, and error holds it.
						if (post_result.body == null) {
							callback.onFailure(post_result.error);
						} else {
							callback.onSuccess(post_result.body);
						}
					} catch (Exception e) {
						// An exception thrown by onSuccess lands here too, so one request can
						// produce onSuccess followed by onFailure.
						callback.onFailure(e);
					}
				}
			}
		});
		thread.start();
	}

	// returns null when there is no data to post
	private PostResult doPost(String url, String json) {
		HttpURLConnection con = null;
		PostResult result = null;

		if (json != null) {
			result = new PostResult();
			try {
				con = (HttpURLConnection) new URL(url).openConnection();
				con = setPosConnectionSetting(con);
				// The JSON is sent as the value of a single json field and is appended as is, with
				// no encoding.
				String data = "json=" + json;

				PrintWriter out = new PrintWriter(con.getOutputStream());
				out.print(data);
				// The writer is closed before getInputStream is called, so the whole body is
				// written before the reply is read.
				out.close();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						con.getInputStream(), "UTF8"));

				String record;
				StringBuilder sb = new StringBuilder();
				while ((record = br.readLine()) != null) {
					// Lines are joined with no separator, so a reply of "a\nb" becomes "ab".
					sb.append(record);
				}

				br.close();
				result.body = sb.toString();

			} catch (Exception e) {
				e.printStackTrace();
				result.body = null;
				result.error = e;
			} finally {
				try {
					if (con != null) {
						con.disconnect();
						con = null;
					}
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Configures the given connection in place and returns it: POST with a request body, no
	 * caching, and 30-second connect and read timeouts.
	 */
	HttpURLConnection setPosConnectionSetting(HttpURLConnection con)
			throws ProtocolException {
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		return con;
	}

	/**
	 * Carries doPost's outcome. On success, body holds the reply and error stays null; on failure,
	 * body is null and error holds the exception.
	 */
	public static class PostResult {
		public String body = null;
		public Exception error = null;
	}
}
