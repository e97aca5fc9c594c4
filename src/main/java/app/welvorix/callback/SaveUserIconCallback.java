/*
 * Handles the reply to saving a user icon. On a 0 flag it logs the user id and path, then forwards
 * both, with the icon bytes, to eventHandler.saveRoomIcon on the WelvorixLogic singleton. Any
 * other flag is ignored, and a transport failure only prints its stack trace.
 */
package app.welvorix.callback;

import app.welvorix.callback.WelvorixLogic;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public final class SaveUserIconCallback implements ResultCallback {

  public final long userId;

  public final String iconPath;

  public final byte[] iconData;

  public SaveUserIconCallback(long userId, String iconPath, byte[] iconData) {
    this.userId = userId;
    this.iconPath = iconPath;
    this.iconData = iconData;
  }

  @Override public void onSuccess(String json) throws Exception {
    // The body is URL-decoded as UTF-8 before JSON parsing, and a missing "ret" object throws
    // JSONException.
    json = URLDecoder.decode(json, "UTF-8");
    JSONObject jsonObject = new JSONObject(json);
    JSONObject ret = jsonObject.getJSONObject("ret");
    ResultData resultData = ResultData.fromJSON(ret);
    if (resultData.getFlag() == 0) {
      if (Log.isEnabled()) {
        Log.log("LoginLogic",
            new StringBuilder().append("saveUserIcon: success: userId:").append(userId)
                .append(" iconPath:")
                .append(iconPath)
                .toString());
      }
      WelvorixLogic.getInstance().eventHandler.saveRoomIcon(userId, iconPath,
          iconData);
    }
  }

  @Override public void onFailure(Exception e) {
    e.printStackTrace();
  }
}
