/*
 * After an icon upload hands back its path as text, posts a SET_ROOM_ICON request for the current
 * room with that path. RoomCurtainHandler receives the reply along with the room id, path and icon
 * bytes. A cancel only logs.
 */
package app.welvorix.callback;

import app.model.SubmitListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;
import com.veldevo.welvorix.core.logic.RoomLogic;
import crypto.text.TextUtils2;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomIconCallback implements SubmitListener {
  public final RoomLogic roomLogic;

  public final byte[] iconData;

  public RoomIconCallback(RoomLogic roomLogic, byte[] iconData) {

    this.roomLogic = roomLogic;
    this.iconData = iconData;
  }

  @Override public void onSubmit(String text) {
    if (Log.isEnabled()) Log.log("RoomLogic", "setRoomIcon: Succeed");
    long roomId = roomLogic.getRoomId();
    // A negative room id sends nothing; 0 and above proceed.
    if (roomId >= 0L) {
      PostRequest request =
          RequestFactory.createPostRequest(new RoomCurtainHandler(roomLogic, roomId, text, iconData));
      JSONObject params = new JSONObject();
      try {
        params.put("room_id", roomId);
        params.put("curtain", true);
        params.put("icon_path", text);
        params.put("res_code", 1);
        // Common parameters go into the same object after the request-specific keys.
        VersionCheckListenerManager.addCommonParams(params);
      } catch (JSONException e) {
        // A JSONException from put is rethrown unchecked, because onSubmit declares no exceptions.
        throw new RuntimeException(e);
      }
      String body = TextUtils2.decodeText(params.toString());
      // A null body from decodeText skips the request, so the handler is created but never called.
      if (body != null) {
        ImageRequest endpoint = ApiEndpoints.SET_ROOM_ICON;
        ((AsyncPostRequest) request).execute(endpoint, body);
      }
    }
  }

  @Override public void onCancelled() {
    if (Log.isEnabled()) Log.log("RoomLogic", "setRoomIcon: Failed");
  }
}
