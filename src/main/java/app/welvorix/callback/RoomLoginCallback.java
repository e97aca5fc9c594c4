/*
 * Handles the server reply to a room login. On a 0 flag it dismisses the progress dialog and
 * connects the shared WelvorixLogic with a peer id built from the logged-in user id and the
 * listener's peer name. It then starts moving on the activity's MovingLogic and stores peerName as
 * roomKey. An error or failure only dismisses the dialog, unless the version check takes the
 * error. The stored callback must be a LoginListenerImpl, because the success path, the unhandled
 * error path and onFailure all cast it.
 */
package app.welvorix.callback;

import app.login.listener.LoginListenerImpl;
import app.model.LoginCallback;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.MovingLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class RoomLoginCallback implements ResultCallback {
    public final MovingLogic movingLogic;
    public final LoginCallback callback;
    public final String peerName;

    public RoomLoginCallback(MovingLogic movingLogic, LoginCallback callback, String peerName) {
        this.movingLogic = movingLogic;
        this.callback = callback;
        this.peerName = peerName;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String urlDecoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(urlDecoded);

        JSONObject ret = json.getJSONObject("ret");
        ResultData result = ResultData.fromJSON(ret);

        if (result.getFlag() == 0) {
            LoginListenerImpl listener = (LoginListenerImpl) callback;
            CommonVariable.getInstance().dismissProgressDialog(listener.owner.activity);

            // A failure to read the address or to connect is printed and swallowed, so moving
            // still starts below.
            try {
                // ログインユーザーIDをPeerIDに設定
                long userId = MainUserData.getInstance().userId;
                // For user id 42 and peer name "abc" the peer id is "42_abc"; the name comes from
                // the listener, not from this object's peerName field.
                String peerId = String.format("%d_%s", userId, listener.peerName);
                String localIP = BaseApplication.instance.getIpAddress2();
                if (Log.isEnabled()) {
                    Log.warn("LoginActivity", "peerId: " + peerId
                            + " localIP:" + localIP);
                }
                WelvorixLogic welvorixLogic = WelvorixLogic.getInstance();
                welvorixLogic.connect(localIP, peerId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            listener.owner.activity.movingLogic.startMoving(false);

            // roomKey is set after startMoving returns, so anything startMoving does synchronously
            // sees the previous key.
            movingLogic.roomKey = peerName;
        } else {
            if (VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                return;
            }
            LoginListenerImpl listener = (LoginListenerImpl) callback;
            CommonVariable.getInstance().dismissProgressDialog(listener.owner.activity);
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        LoginListenerImpl listener = (LoginListenerImpl) callback;
        CommonVariable.getInstance().dismissProgressDialog(listener.owner.activity);
    }
}
