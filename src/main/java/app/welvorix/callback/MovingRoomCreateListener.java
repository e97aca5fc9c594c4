/*
 * Creates a room when a ResetListener time value arrives. The value becomes the id_text and the
 * room name comes from the constructor. Fixed settings plus the common parameters are sent to
 * SET_ROOM, and a MovingCallback handles the reply. Failures on this side set logic.state to ERROR
 * with an error type: CREATE_PRIVATE_ROOM_FAILED when no parameter text is produced,
 * CREATE_NETWORK_FAILED when onReset fires.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.MovingLogic;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.ResetListener;
import app.model.VersionCheckListenerManager;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.ApiEndpoints;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;
import crypto.text.TextUtils2;

/**
 * Runs once a time value arrives and sends the room-creation request, using that value as the
 * room's id_text.
 */
public class MovingRoomCreateListener implements ResetListener {
    private final MovingLogic logic;
    private final String roomName;
    public MovingRoomCreateListener(MovingLogic c, String roomName) {
        this.logic = c;
        this.roomName = roomName;
    }
    @Override
    public void onTime(long result) {
        if (Log.isEnabled()) Log.log("MovingLogic", "createRoom");
        // The time value is used as plain decimal text, e.g. 1234567 becomes "1234567".
        String idText = String.valueOf(result);
        // The response is handled by MovingCallback, which moves the logic on to SIZE_CHECK or
        // ERROR.
        PostRequest request = RequestFactory.createPostRequest(new MovingCallback(this.logic));
        JSONObject params = new JSONObject();
        try {
            params.put("id_text", idText);
            params.put("name", this.roomName);
            params.put("gist", " ");
            // Openness, capacity, res_code and the boolean flags are the same for every room
            // created here; only id_text, name and locale vary.
            params.put("openness", 2);
            params.put("capacity", 0);
            params.put("hero", false);
            params.put("denial_guest", false);
            params.put("polite", false);
            params.put("greeting", "");
            params.put("hint", "");
            params.put("disabled", true);
            params.put("locale", MainUserData.getInstance().locale.toString());
            params.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(params);
        } catch (JSONException e) {
            // A JSONException here propagates as an unchecked exception, so no request is sent.
            throw new RuntimeException(e);
        }
        // decodeText turns the JSON text into the posted parameter string; a null result leaves
        // the request created above unused.
        String encrypted = TextUtils2.decodeText(params.toString());
        // A null from encrypt marks creation as failed without posting anything.
        if (encrypted == null) {
            this.logic.state = MovingLogic.MOVING_STATE.ERROR;
            this.logic.errorType = MovingLogic.MOVING_ERROR_TYPE.CREATE_PRIVATE_ROOM_FAILED;
        } else {
            // The cast below needs RequestFactory to return an AsyncPostRequest; any other
            // PostRequest type would throw ClassCastException.
            ImageRequest endpoint = ApiEndpoints.SET_ROOM;
            ((AsyncPostRequest) request).execute(endpoint, encrypted);
        }
        // The room refresh runs whether or not the post was sent, including after an encryption
        // failure.
        WelvorixLogic.getInstance().refreshRoom(result, true, true, false);
    }
    @Override
    public void onReset() {
        // A reset before a time value arrives counts as a network failure.
        this.logic.state = MovingLogic.MOVING_STATE.ERROR;
        this.logic.errorType = MovingLogic.MOVING_ERROR_TYPE.CREATE_NETWORK_FAILED;
    }
}
