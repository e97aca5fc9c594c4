/*
 * Sends the user's approval or rejection of a friend request to the server and reports the outcome
 * to a UserListener. changeFriendState builds a POST request whose callback URL-decodes the reply,
 * parses it as JSON and reads the "ret" result. A zero flag hands the answered user to
 * onUserChanged. A non-zero flag that version handling does not take, a transport failure, or a
 * request that could not be created all end in onUsersLoaded. The listener therefore hears at most
 * one call per attempt.
 */
package lib.friends;

import app.model.UserListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a friend request: approving makes the user a friend (relation 0). The listener hears
 * onUserChanged with the answered user, or onUsersLoaded when the answer did not reach the
 * server.
 */
public class FriendStateUpdater {

    public static final int RELATION_FRIEND = 0;

    public static void changeFriendState(final UserData friend, final boolean approve, final UserListener listener) {
        PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String response) throws Exception {
                // The reply arrives URL-encoded, so it is decoded as UTF-8 before parsing; a reply
                // without a "ret" object makes getJSONObject throw out of onSuccess.
                JSONObject json = new JSONObject(URLDecoder.decode(response, "UTF-8"));
                ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
                if (result.getFlag() == 0) {
                    // The listener gets a new UserData built from friend, and the relation is set
                    // only on approval; approve is passed along so the listener can tell the two
                    // answers apart.
                    UserData answered = new UserData(friend);
                    if (approve) {
                        answered.setRelation(RELATION_FRIEND);
                    }
                    listener.onUserChanged(answered, approve);
                } else {
                    if (Log.isEnabled()) {
                        Log.log("FriendStateUpdater", "error_code:" + result.getError_code() + ", message:"
                                + result.getMessage());
                    }
                    // When the error code is consumed as a version response, the listener is not
                    // called at all.
                    if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                        listener.onUsersLoaded();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                listener.onUsersLoaded();
            }
        });
        // A null request means nothing will be sent, so the listener is told at once and no
        // parameters are built.
        if (request == null) {
            listener.onUsersLoaded();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", MainUserData.getInstance().userId);
            // The id is sent as its decimal text, e.g. 42 becomes "42".
            params.put("friend_id_list", String.valueOf(friend.getId()));
            params.put("approval", approve);
            params.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(params);
        } catch (JSONException e) {
            // put throws a checked JSONException; it is rethrown unchecked so callers need not
            // declare it.
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.friendApprove, params.toString());
    }
}
