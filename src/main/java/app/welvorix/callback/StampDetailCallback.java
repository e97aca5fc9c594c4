/*
 * Handles the reply to a stamp request for StampDetailLogic. On a 0 flag, the remaining coin
 * count, when present, is stored on MainUserData, the stamp is put first in the released-stamp
 * list, and the view shows it. Error flags not claimed by version checking become error types on
 * the view, and transport failures show CONNECT_ERROR. Shared state changes only on success, and
 * only the coin count and stamp list.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class StampDetailCallback implements ResultCallback {
  public final StampDetailLogic stampDetailLogic;

  public StampDetailCallback(StampDetailLogic stampDetailLogic) {

    this.stampDetailLogic = stampDetailLogic;
  }

  @Override public void onSuccess(String json) throws Exception {
    // A null body returns without touching the view or the user data.
    if (json == null) return;
    json = URLDecoder.decode(json, "UTF-8");
    JSONObject jsonObject = new JSONObject(json);
    JSONObject ret = jsonObject.getJSONObject("ret");
    ResultData resultData = ResultData.fromJSON(ret);
    if (resultData.getFlag() == 0) {
      JSONObject data = jsonObject.getJSONObject("data");
      if (data.has("restCoin")) {
        // restCoin is read as text and then parsed, so the numeric value 120 and the string "120"
        // both give 120; a non-numeric value throws NumberFormatException.
        long coin = Long.parseLong(data.get("restCoin").toString());
        MainUserData.getInstance().setCoin(coin);
      }
      ArrayList<StampData> stamps = MainUserData.getInstance().getReleasedStamps();
      // Index 0 puts the stamp before the existing ones; the list from getReleasedStamps is
      // modified and then assigned to MainUserData.stamps.
      stamps.add(0, stampDetailLogic.stamp);
      MainUserData.getInstance().stamps = stamps;
      if (stampDetailLogic.view != null) {
        stampDetailLogic.view.showStamp(stampDetailLogic.stamp);
      }
    } else {
      if (Log.isEnabled()) {
        AppUtils.logResult(resultData, new StringBuilder().append("error_code:"),
            ", message:", "StampDetailLogic");
      }
      if (!VersionCheckListenerManager.handleVersionResponse(resultData.getError_code(),
          jsonObject)) {
        if (stampDetailLogic.view != null) {
          // 504 maps to ALREADY_HAVE, 505 to COIN_NOT_ENOUGH and any other code to CONNECT_ERROR;
          // with no view, no error is shown.
          switch (resultData.getError_code()) {
            case 504:
              stampDetailLogic.view.showError(StampDetailLogic.ERROR_TYPE.ALREADY_HAVE);
              break;
            case 505:
              stampDetailLogic.view.showError(StampDetailLogic.ERROR_TYPE.COIN_NOT_ENOUGH);
              break;
            default:
              stampDetailLogic.view.showError(StampDetailLogic.ERROR_TYPE.CONNECT_ERROR);
              break;
          }
        }
      }
    }
  }

  @Override public void onFailure(Exception e) {
    e.printStackTrace();
    if (stampDetailLogic.view != null) {
      stampDetailLogic.view.showError(StampDetailLogic.ERROR_TYPE.CONNECT_ERROR);
    }
  }
}
