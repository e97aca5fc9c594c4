/*
 * Turns the server reply to a cooperation registration into a call on the CoopRegistLogic
 * listener. A flag of 0 passes the token from the "data" object to showCoopRegistMessage. Any
 * other flag is first offered to VersionCheckListenerManager and, only when that returns false, is
 * mapped to a REGIST_RESULT_TYPE for showCoopRegistResult. A transport failure reports
 * CONNECT_ERROR.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.CoopRegistLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

import java.net.URLDecoder;

import org.json.JSONObject;

public class CoopRegistCallback implements ResultCallback {
  public final CoopRegistLogic coopRegistLogic;

  public CoopRegistCallback(CoopRegistLogic coopRegistLogic) {

    this.coopRegistLogic = coopRegistLogic;
  }

  @Override public void onSuccess(String json) throws Exception {
    // A null body returns with no listener call, so neither a message nor a result is shown.
    if (json == null) return;

    json = URLDecoder.decode(json, "UTF-8");

    JSONObject jsonObject = new JSONObject(json);
    JSONObject ret = jsonObject.getJSONObject("ret");

    ResultData resultData = ResultData.fromJSON(ret);
    if (resultData.getFlag() == 0) {
      JSONObject tokenData = jsonObject.getJSONObject("data");
      if (Log.isEnabled()) {
        // the token itself is not written to the log
        Log.log("CoopRegistLogic", "tokenData received");
      }

      // A missing "token" key passes an empty string to showCoopRegistMessage instead of throwing.
      String token = "";
      if (tokenData.has("token")) {
        token = tokenData.getString("token");
      }

      coopRegistLogic.listener.showCoopRegistMessage(token);
    } else {
      if (Log.isEnabled()) {
        Log.log("CoopRegistLogic",
            "error_code:" + resultData.getError_code() + ", message:" + resultData.getMessage());
      }
      if (!VersionCheckListenerManager.handleVersionResponse(resultData.getError_code(),
          jsonObject)) {
        // 1301 becomes NOT_REGISTERED_PACKAGE and 201 becomes LOGIN_ERROR; any other code, for
        // example 500, becomes CONNECT_ERROR.
        switch (resultData.getError_code()) {
          case 1301:
            coopRegistLogic.listener.showCoopRegistResult(
                CoopRegistLogic.REGIST_RESULT_TYPE.NOT_REGISTERED_PACKAGE);
            break;
          case 201:
            coopRegistLogic.listener.showCoopRegistResult(CoopRegistLogic.REGIST_RESULT_TYPE.LOGIN_ERROR);
            break;
          default:
            coopRegistLogic.listener.showCoopRegistResult(
                CoopRegistLogic.REGIST_RESULT_TYPE.CONNECT_ERROR);
            break;
        }
      }
    }
  }

  @Override public void onFailure(Exception e) {
    e.printStackTrace();
    coopRegistLogic.listener.showCoopRegistResult(CoopRegistLogic.REGIST_RESULT_TYPE.CONNECT_ERROR);
  }
}
