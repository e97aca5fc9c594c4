/*
 * SubmitListener that, once an icon upload succeeds, posts the room id and the uploaded path
 * string to SET_ROOM_ICON. The response goes to a PayloadUploadHandler that holds the room, the
 * path and the original icon bytes. A cancelled upload is only logged.
 */
package app.welvorix.callback;

import app.model.SubmitListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;
import crypto.text.TextUtils2;
import com.veldevo.welvorix.core.logic.RoomLogic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * After an icon upload, registers the uploaded path with the room on the server.
 */
public class RoomIconRegisterCallback implements SubmitListener {

    private final RoomLogic logic;
    private final byte[] iconData;

    public RoomIconRegisterCallback(RoomLogic logic, byte[] iconData) {
        this.logic = logic;
        this.iconData = iconData;
    }

    @Override
    public void onSubmit(String uploadData) {
        if (Log.isEnabled()) {
            Log.log("RoomLogic", "setRoomIcon: Succeed");
        }

        // 업로드한 room icon 정보를 서버에 전송하여 등록.
        long roomId = logic.getRoomId();
        // A negative room id means there is no room to register the icon on, so nothing is sent.
        if (roomId >= 0) {
            // iconData is not used here; it is only handed on to PayloadUploadHandler.
            PostRequest req = RequestFactory.createPostRequest(new PayloadUploadHandler(logic, roomId, uploadData, iconData));
            JSONObject json = new JSONObject();
            try {
                json.put("room_id", roomId);
                json.put("icon_path", uploadData);
                json.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(json);
            } catch (JSONException e) {
                // A JSONException from put is rethrown unchecked, so onSubmit ends without
                // posting.
                throw new RuntimeException(e);
            }

            String param = TextUtils2.decodeText(json.toString());
            // If encoding returns null, the request is silently not sent.
            if (param != null) {
                // The cast needs RequestFactory to return an AsyncPostRequest; otherwise a
                // ClassCastException is thrown.
                AsyncPostRequest apr = (AsyncPostRequest) req;
                apr.execute(ApiEndpoints.SET_ROOM_ICON, param);
            }
        }
    }

    @Override
    public void onCancelled() {
        if (Log.isEnabled()) {
            Log.log("RoomLogic", "setRoomIcon: Failed");
        }
    }
}
