/*
 * Downloads the bytes at a request's URL and reports them through the callback in a
 * CallbackHolder. run calls DownloadByURL, which copies the response into memory and returns null
 * on any exception, passing the cause back through a one-element array. run then calls
 * onDownloaded or onFailure.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {
    public final ImageRequest request;
    /**
     * The callback is read from the holder when run finishes, not when the task is built.
     */
    public final CallbackHolder holder;

    public DownloadTask(CallbackHolder holder, ImageRequest request) {
        this.holder = holder;
        this.request = request;
    }

    public void run() {
        // receives the cause when the download fails
        Exception[] error = new Exception[1];
        byte[] moveData = DownloadByURL(request.url, error);
        try {
            if (moveData == null) {
                holder.callback.onFailure(error[0]);
            } else {
                holder.callback.onDownloaded(moveData);
            }
        } catch (Exception e) {
            // An exception thrown by onDownloaded is passed to onFailure, so both can be called
            // for one download.
            holder.callback.onFailure(e);
        }
    }

    /**
     * Returns the whole response body, or null on failure with error[0] set. An empty body gives a
     * zero-length array, not null.
     */
    private static byte[] DownloadByURL(String url, Exception[] error) {
        int buffer_size = 0x400;
        HttpURLConnection con = null;
        ByteArrayOutputStream outStream = null;
        byte[] data = null;
        outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[buffer_size];
        try {
            con = (HttpURLConnection)new URL(url).openConnection();
            // Connect and read use the same timeout; when it expires, the exception is caught
            // below and the method returns null.
            con.setConnectTimeout(0x7530);
            con.setReadTimeout(0x7530);
            con.connect();
            InputStream in = con.getInputStream();
            while (true) {
                int readLength;
                readLength = in.read(buffer);
                // read returns a negative value at end of stream; until then, each chunk up to the
                // buffer's size is appended in order.
                if (readLength < 0) {
                    break;
                }
                outStream.write(buffer, 0, readLength);
            }
            data = outStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            error[0] = e;
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                    con = null;
                }
            } catch (Exception e2) {
            }
        }
        return data;
    }

}
