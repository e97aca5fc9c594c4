/*
 * Finishes the room-list step of startup loading for a StartupDataLoader. On a zero "ret" flag,
 * the "data" object is applied to the given rooms through applyRoomTags. On every outcome, the
 * owner's fetchFailed, roomLoading and stampFailed flags are set to the same values. The result
 * then goes to the SignalK listener with the owner's roomList and invitedRoomList. When no
 * listener was given, it goes to completeLoadIfReady with the PresentListener fallback instead.
 */
package app.welvorix.callback;

import app.util.AppUtils;
import app.storage.Log;
import app.model.PresentListener;
import app.model.SignalK;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;

import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class MainTabRoomsHandler implements ResultCallback {
    public final StartupDataLoader owner;
    public final ArrayList rooms;
    public final SignalK listener;
    public final PresentListener fallback;

    public MainTabRoomsHandler(StartupDataLoader owner, ArrayList rooms, SignalK listener, PresentListener fallback) {
        this.owner = owner;
        this.rooms = rooms;
        this.listener = listener;
        this.fallback = fallback;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
        if (result.getFlag() == 0) {
            // Tags are applied before the flags change and before any listener call, so the
            // listener receives the updated room lists.
            StartupDataLoader.applyRoomTags(this.owner, this.rooms, json.getJSONObject("data"));
            this.owner.fetchFailed = true;
            this.owner.roomLoading = false;
            this.owner.stampFailed = false;
            if (this.listener != null) {
                this.listener.onRoomListLoaded(this.owner.roomList, this.owner.invitedRoomList);
            } else {
                StartupDataLoader.completeLoadIfReady(this.owner, this.fallback);
            }
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");
            }
            // The flags are reset before the version check, so roomLoading is cleared even when
            // the version check takes over and nobody is notified.
            this.owner.fetchFailed = true;
            this.owner.roomLoading = false;
            this.owner.stampFailed = false;
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                if (this.listener != null) {
                    this.listener.onRoomListLoaded(this.owner.roomList, this.owner.invitedRoomList);
                } else {
                    StartupDataLoader.completeLoadIfReady(this.owner, this.fallback);
                }
            }
        }
    }

    @Override
    public void onFailure(Exception error) {
        error.printStackTrace();
        this.owner.fetchFailed = true;
        this.owner.roomLoading = false;
        this.owner.stampFailed = false;
        // A network failure still reports the lists as loaded, holding whatever the owner already
        // had.
        if (this.listener != null) {
            this.listener.onRoomListLoaded(this.owner.roomList, this.owner.invitedRoomList);
        } else {
            StartupDataLoader.completeLoadIfReady(this.owner, this.fallback);
        }
    }
}
