/*
 * Fetches the text at a URL with a GET on a new thread and passes it to a ResultCallback.
 * doTextGet returns null on any exception and hands the cause back through a one-element array,
 * which the thread forwards to onFailure.
 */
package app.net;

import app.storage.Log;
import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncTextGetRequest implements TextRequest {
	public ResultCallback callback = null;

	public AsyncTextGetRequest(ResultCallback callback) {
		this.callback = callback;
	}

	public void execute(ImageRequest image) {
		if (Log.isEnabled())
			Log.warn("AsyncTxtGet", AppUtils.newBuilderWith("execute url:").append(image.url).toString());
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				
				// Filled by doTextGet only when it returns null.
				Exception[] e = new Exception[1];

				String result = doTextGet(image.url, e);
				if (result == null) {
					callback.onFailure(e[0]);
				} else {
					try {
						callback.onSuccess(result);
					} catch (Exception e2) {
						// An exception from onSuccess is also sent to onFailure, so a callback can
						// see both calls.
						callback.onFailure(e2);
					}
				}
			}

		});
		thread.start();
	}

	// error receives the cause when the request fails
	private String doTextGet(String geturl, Exception[] error) {
		HttpURLConnection con = null;
		String result = "";
		try {
			con = (HttpURLConnection) new URL(geturl).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					con.getInputStream(), "UTF8"));

			String record = "";
			while ((record = br.readLine()) != null) {
				// Each line gets a trailing newline, so "a\nb" becomes "a\nb\n". An empty reply
				// yields "", which is not null and so still counts as success.
				result += record + "\n";
			}
			br.close();
		} catch (Exception e) {
			error[0] = e;
			result = null;
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (con != null) {
					con.disconnect();
					con = null;
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

}
