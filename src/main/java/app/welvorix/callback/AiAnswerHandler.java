/*
 * Receives the reply to a request whose result is only logged. The body is URL-decoded and parsed
 * so the ret result can be written to the log, and nothing reacts to either success or failure.
 */
package app.welvorix.callback;

import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class AiAnswerHandler implements ResultCallback {

    /**
     * The ImageManager argument is not stored or used.
     */
    public AiAnswerHandler(ImageManager loader) {
    }
    @Override
    public void onSuccess(String rsp) throws Exception {
        String res = URLDecoder.decode(rsp, "UTF-8");
        JSONObject json = new JSONObject(res);

        JSONObject retJson = json.getJSONObject("ret");
        ResultData result = ResultData.fromJSON(retJson);

        if (Log.isEnabled()) AppUtils.logResult(result, AppUtils.newBuilderWith("setAiAnswer error_code:"), ", message:", "ImageUpDownLogic");
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
    }
}
