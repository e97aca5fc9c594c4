/*
 * Sends the params map and then the files map to one URL as a single multipart/form-data POST on a
 * new background thread, and reports either the whole response body or the exception that stopped
 * it through the callback. execute only starts the thread, doUpload builds the body and reads the
 * reply, and the callback runs on that background thread, not the caller's. The maps are read
 * while the thread runs, so they should be filled before execute is called.
 */
package app.net;

import app.storage.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts params and files as multipart/form-data and hands the response body to the callback.
 */
public class AsyncUploadRequest implements DownloadRequest {

	/**
	 * Gets onSuccess with the body or onFailure with the cause; it is called from the upload
	 * thread.
	 */
	public ResultCallback callback = null;
	/**
	 * LinkedHashMap keeps insertion order, so the parts go out in the order they were put in,
	 * params before files.
	 */
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	public AsyncUploadRequest(ResultCallback callback) {
		this.callback = callback;
	}

	public void execute(ImageRequest image) {
		if (Log.isEnabled())
			Log.warn("AsyncUpload", "execute url:" + image + ", files:" + files.size());

		Thread thread = new Thread(new Runnable() {
			public void run() {
				Exception[] e = new Exception[1];
				String result = doUpload(image.url, e);
				// doUpload returns null only from its catch block, which sets e[0] first, so
				// onFailure always gets the cause here.
				if (result == null) {
					callback.onFailure(e[0]);
				} else {
					// An exception thrown by onSuccess itself is handed to onFailure, so one
					// upload can reach both callback methods.
					try {
						callback.onSuccess(result);
					} catch (Exception e2) {
						callback.onFailure(e2);
					}
				}
			}
		});
		thread.start();
	}

	// error receives the cause when the upload fails
	private String doUpload(String url, Exception[] error) {
		// The boundary is built from the current time in milliseconds; its text must not occur
		// inside any part.
		String boundary = "----upload" + System.currentTimeMillis();
		HttpURLConnection con = null;
		try {
			// The default Authenticator is JVM-wide, so from here on any connection that gets an
			// authentication challenge asks this UploaderAuthenticator.
			Authenticator.setDefault(new UploaderAuthenticator(this));
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			for (Map.Entry<String, String> param : params.entrySet()) {
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
						+ param.getValue() + "\r\n").getBytes("UTF-8"));
			}
			// Every file part uses the field name "file"; the map key becomes only the filename,
			// so several files arrive as repeated "file" fields.
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getKey() + "\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write(file.getValue());
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The boundary followed by "--" marks the end of the multipart body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					con.getInputStream(), "UTF8"));
			StringBuilder sb = new StringBuilder();
			String record;
			// readLine drops the line breaks, so a multi-line body comes back joined without them.
			while ((record = br.readLine()) != null) {
				sb.append(record);
			}
			br.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			error[0] = e;
			return null;
		} finally {
			// Runs on success and on failure, after the reply is read or the error recorded.
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
