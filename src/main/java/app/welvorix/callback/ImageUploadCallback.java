/*
 * Handles the JSON reply to an image upload. A ret of 200 hands img_url to the listener. It then
 * forwards the safeSearchAnnotation ratings, with owner, timestamp and sequence, to
 * ImageManager.reportImageCheck. Any other ret, or a failed request, cancels the listener.
 */
package app.welvorix.callback;

import app.model.SubmitListener;
import app.net.ResultCallback;
import app.storage.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageUploadCallback implements ResultCallback {

    public ImageUploadCallback(ImageManager manager, SubmitListener listener, long time, long delay) {
        this.owner = manager;
        this.listener = listener;
        this.timestamp = time;
        this.sequence = delay;
    }

    @Override
    public void onSuccess(String data) throws Exception {
        // A null reply returns without notifying the listener at all.
        if (data == null) {
            return;
        }
        try {
            if (Log.isEnabled())
                Log.warn("ImageUpDownLogic", "uploadImage:" + data);
            JSONObject obj = new JSONObject(data);
            if (obj.getInt("ret") == 200) {
                String url = obj.getString("img_url");
                if (listener != null) {
                    listener.onSubmit(url);
                }
                // Errors in this block are only printed, because onSubmit has already run; a
                // missing responses array or rating field just skips the report.
                try {
                    // Reads cloud_vision_result.responses[0].safeSearchAnnotation and takes adult,
                    // spoof, medical and violence as strings.
                    JSONArray response = obj.getJSONObject("cloud_vision_result").getJSONArray("responses");
                    JSONObject safeSearchAnnotation = response.getJSONObject(0).getJSONObject("safeSearchAnnotation");
                    String adult = safeSearchAnnotation.getString("adult");
                    String spoof = safeSearchAnnotation.getString("spoof");
                    String medical = safeSearchAnnotation.getString("medical");
                    String violence = safeSearchAnnotation.getString("violence");
                    ImageManager.reportImageCheck(owner, timestamp, sequence, url, adult, spoof, medical, violence);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        } catch (Exception e) {
            // Bad JSON, or a missing ret or img_url, is rethrown. AsyncPostRequest and
            // AsyncTextGetRequest pass such an exception to onFailure, which cancels the listener.
            throw e;
        }
    }

    @Override
    public void onFailure(Exception e) {
        if (listener != null) {
            listener.onCancelled();
        }
        e.printStackTrace();
    }
    public final long sequence;
    public final ImageManager owner;
    public final long timestamp;
    public final SubmitListener listener;

}
