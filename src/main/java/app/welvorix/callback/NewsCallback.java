/*
 * Turns the server reply for the news list into Article objects shown through the SessionHolder's
 * ref. The URL-encoded JSON is decoded and its "ret" object checked. A zero flag parses the "data"
 * array and shows the articles. A server error not consumed by the version handler closes the
 * view, as does a transport failure.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.welvorix.data.Article;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

public class NewsCallback implements ResultCallback {
    private final SessionHolder logic;
    public NewsCallback(SessionHolder c) {
        this.logic = c;
    }
    @Override
    public void onSuccess(String response) throws Exception {
        // A null response is ignored, so ref gets neither articles nor close.
        if (response == null) return;
        try {
            String jsonStr = URLDecoder.decode(response, "UTF-8");
            JSONObject json = new JSONObject(jsonStr);
            ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
            if (result.getFlag() == 0) {
                Article[] fetchNews = Article.parseArray(json.getJSONArray("data"));

                if (Log.isEnabled()) Log.log("NewsLogic", "news_num:"+fetchNews.length);

                // ref is re-checked each time, so a detached view makes this a no-op.
                if (this.logic.ref != null) this.logic.ref.showArticles(fetchNews);
            } else {
                if (Log.isEnabled()) Log.log("NewsLogic", "error_code:"+result.getError_code()+", message:"+result.getMessage());

                if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                    if (this.logic.ref != null) this.logic.ref.close();
                }
            }
        } catch (Exception e) {
            // Rethrows, so parse errors go to the caller and not to onFailure.
            throw e;
        }
    }
    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        if (this.logic.ref != null) this.logic.ref.close();
    }
}
