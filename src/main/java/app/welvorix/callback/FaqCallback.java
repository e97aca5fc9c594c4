/*
 * Turns the server reply for the FAQ list into FAQ items shown through the FAQLogic's listener.
 * The URL-encoded JSON is decoded and its "ret" object checked. A zero flag parses the "data"
 * array into QuizItem objects and shows them. A server error not consumed by the version handler
 * closes the FAQ view, as does a transport failure.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.FAQLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.welvorix.data.QuizItem;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

public class FaqCallback implements ResultCallback {
    private final FAQLogic logic;
    public FaqCallback(FAQLogic c) {
        this.logic = c;
    }
    @Override
    public void onSuccess(String response) throws Exception {
        // A null response is ignored, so the listener gets neither items nor a close call.
        if (response == null) return;
        try {
            String jsonStr = URLDecoder.decode(response, "UTF-8");
            JSONObject json = new JSONObject(jsonStr);
            ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
            if (result.getFlag() == 0) {
                QuizItem[] fetchFaqs = QuizItem.parseArray(json.getJSONArray("data"));

                if (Log.isEnabled()) Log.log("FAQLogic", "faq_num:"+fetchFaqs.length);

                if (this.logic.listener != null) this.logic.listener.showFAQItems(fetchFaqs);
            } else {
                if (Log.isEnabled()) Log.log("FAQLogic", "error_code:"+result.getError_code()+", message:"+result.getMessage());

                // When the version handler returns true it has taken over the error, and the FAQ
                // view is left open.
                if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                    if (this.logic.listener != null) this.logic.listener.onFAQClose();
                }
            }
        } catch (Exception e) {
            // Rethrows unchanged, so parse failures reach the caller instead of onFailure.
            throw e;
        }
    }
    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        if (this.logic.listener != null) this.logic.listener.onFAQClose();
    }
}
