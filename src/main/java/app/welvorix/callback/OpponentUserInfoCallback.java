/*
 * Processes the friend data response during startup. Every path except an error taken over by the
 * version check leads to StartupDataLoader.requestFriendList from offset 0 with the stored
 * listener and setting. On success each UserData is given relation 3 and saved when roomLogic has
 * a cacheStore, then collected into a list for fetchUserIcons. The friend list request then waits
 * for that fetch's onBytes callback.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

import app.model.BinaryListener;
import app.model.SignalK;
import app.model.PresentListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

/**
 * Loads the friend list at startup, caches each friend when a cache exists, then fetches icons
 * before the list is refreshed.
 */
public class OpponentUserInfoCallback implements ResultCallback {
    private final StartupDataLoader roomLogic;
    private final PresentListener friendList;
    private final SignalK friendSetting;
    public OpponentUserInfoCallback(StartupDataLoader room, PresentListener listener,
            SignalK setting) {
        this.roomLogic = room;
        this.friendList = listener;
        this.friendSetting = setting;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String jsonStr = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(jsonStr);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
        if (result.getFlag() == 0) {
            // getJSONArray throws when "data" is missing or not an array, and onSuccess then exits
            // without requesting the friend list.
            UserData[] friends = UserData.fromJSONArray(json.getJSONArray("data"));

            if (Log.isEnabled()) Log.log("StartCheckLogic", "friend_num:"+friends.length);

            final ArrayList<UserData> list = new ArrayList<>();
            for (UserData friend: friends) {
                // user is the same object as friend, so setRelation changes the parsed instance,
                // not a copy.
                UserData user = friend;
                if (this.roomLogic.cacheStore != null) {
                    // キャッシュ保持
                    user.setRelation(3);
                    this.roomLogic.cacheStore.saveUserData(user);
                }
                list.add(user);
            }

            // Icons are fetched from index 0, and the friend list is refreshed only once onBytes
            // fires.
            this.roomLogic.fetchUserIcons(list, 0, new BinaryListener() {
                @Override
                public void onBytes(byte[] data) {
                    StartupDataLoader.requestFriendList(roomLogic, 0, OpponentUserInfoCallback.this.friendList, OpponentUserInfoCallback.this.friendSetting);
                }
            });

        } else {
            if (Log.isEnabled()) Log.log("StartCheckLogic", "error_code:"+result.getError_code()+", message:"+result.getMessage());
            // The error result is passed to the version handler first; if it does not handle it,
            // the friend list load still continues.
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                StartupDataLoader.requestFriendList(roomLogic, 0, this.friendList, this.friendSetting);
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        // A failure is logged, then the friend list is still refreshed, as on success.
        e.printStackTrace();
        StartupDataLoader.requestFriendList(roomLogic, 0, this.friendList, this.friendSetting);
    }
}
