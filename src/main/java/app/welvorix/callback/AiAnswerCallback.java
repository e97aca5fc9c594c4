/*
 * Handles the server reply to an AI-answer request: the body is URL-decoded, parsed as JSON, and
 * its "ret" object is turned into a ResultData that is only written to the log. Neither success
 * nor failure changes any other state.
 */
package app.welvorix.callback;

import app.welvorix.callback.WelvorixLogic;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class AiAnswerCallback implements ResultCallback {
  public AiAnswerCallback(WelvorixLogic welvorixLogic) {
  }

  /**
   * A body without a "ret" object makes getJSONObject throw JSONException, which leaves onSuccess
   * to its caller.
   */
  @Override public void onSuccess(String json) throws Exception {
    json = URLDecoder.decode(json, "UTF-8");
    JSONObject jsonObject = new JSONObject(json);
    JSONObject ret = jsonObject.getJSONObject("ret");
    ResultData resultData = ResultData.fromJSON(ret);

    if (Log.isEnabled()) {
      AppUtils.logResult(resultData, new StringBuilder().append("setAiAnswer error_code:"),
          ", message:", "WelvorixLogic");
    }
  }

  @Override public void onFailure(Exception e) {
    e.printStackTrace();
  }
}
