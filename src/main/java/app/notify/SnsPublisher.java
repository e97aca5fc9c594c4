/*
 * Sends one push message per publish call as a form-encoded POST of the Publish action to an
 * endpoint read from a system property. The message map becomes a JSON object string sent as the
 * Message field, along with target, subject and structure. A missing endpoint, an I/O error or a
 * non-2xx status is thrown to the caller; nothing is retried.
 */
package app.notify;

import app.callback.PushPublisher;
import app.storage.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Publishes push messages with the Publish action of an SNS-style push service. The service's
 * address is a setting (system property "welvorix.push.endpoint"); without it nothing can be
 * published and publish fails.
 */
public class SnsPublisher implements PushPublisher {

    public static final String ENDPOINT_PROPERTY = "welvorix.push.endpoint";

    @Override
    public void publish(String targetArn, String subject, String messageStructure, Map<String, String> message)
            throws Exception {
        // Read on every call, so a changed property takes effect on the next publish without a new
        // instance.
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IllegalStateException("no push endpoint set in " + ENDPOINT_PROPERTY);
        }
        StringBuilder body = new StringBuilder("Action=Publish");
        append(body, "TargetArn", targetArn);
        append(body, "Subject", subject);
        append(body, "MessageStructure", messageStructure);
        // Each map entry becomes a JSON string member, e.g. a map of "default" to "hi" gives
        // {"default":"hi"}.
        append(body, "Message", new JSONObject(message).toString());
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // Integer division maps 200 to 299 onto 2: a 204 passes, a 302 or a 500 throws.
            if (status / 100 != 2) {
                throw new IllegalStateException("push publish failed: HTTP " + status);
            }
            if (Log.isEnabled()) {
                Log.log("SnsPublisher", "published to " + targetArn);
            }
        } finally {
            // Runs whether the status check throws or not.
            connection.disconnect();
        }
    }

    private static void append(StringBuilder body, String name, String value) throws Exception {
        // A null value leaves the field out instead of sending it empty; values are
        // percent-encoded, so a space becomes "+" and "&" becomes "%26".
        if (value != null) {
            body.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
    }
}
