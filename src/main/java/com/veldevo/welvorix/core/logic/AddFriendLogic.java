/*
 * Drives adding a friend: it fetches a one-time ID from the server, adds or blocks a chosen user,
 * and forwards each outcome to a registered AddFriendListener. Screens register through
 * setListener, and a reference count decides when the listener is dropped; a second PagedListener
 * is counted the same way through setPendingListener. The static addFriend, addFriends and
 * blockUser helpers post JSON to the server and map the reply onto a TimerListener: onPause for
 * success, onEnd for a server error the version check does not take over, and onStart for a
 * transport failure. addTargetFriend and blockTarget wrap those helpers around targetUser.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.AddFriendListener;
import app.callback.PagedListener;
import app.storage.Log;
import app.welvorix.callback.RefCountedHolder;
import app.model.TimerListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import crypto.text.TextUtils2;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 友達追加ロジック
 */
public class AddFriendLogic implements RefCountedHolder {
    /**
     * Destinations passed to moveToScene; choosing QR_READ also clears targetUser before the
     * listener is told.
     */
    public enum NEXT_SCENE {
        ROOM, QR_READ, MAIN_TAB, EDIT_PROFILE, UNBLOCK;
    }

    /**
     * エラータイプ
     */
    public enum ERROR_TYPE {
        /**
         * Reported by requestOneTimeId both for a transport failure and for a non-zero server flag
         * that the version check does not take over.
         */
        GET_ONE_TIME_ID,
        INVALID_ONE_TIME_ID,
        ZERO_KEYWORD,
        NOT_CREATE_ROOM,
        ALREADY_FRIEND,
        /**
         * Used by blockTarget for both a transport failure and an unhandled server error, so the
         * listener cannot tell the two apart.
         */
        CONNECT_ERROR
    }

    /**
     * Receives every outcome of the instance methods; when it is null, those outcomes are dropped
     * without any error.
     */
    public AddFriendListener logicListener = null;
    public PagedListener pendingListener = null;
    /**
     * Counts active setListener registrations; the listener is cleared only when a null call
     * brings this to exactly zero.
     */
    public byte listenerCount = 0;
    public byte pendingListenerCount = 0;

    /**
     * Reset to an empty string before each one-time ID request is sent, and filled from the
     * reply's "oneTimeId" key on success.
     */
    public String oneTimeId = ""; //QRコード時のUniqId
    public UserData targetUser = null; //友達追加対象
    /**
     * Snapshot taken from the listener at the start of requestOneTimeId; it keeps its old value if
     * no listener is set at that moment.
     */
    public ArrayList<Long> friendIds = null;
    public RoomData room = null;
    public boolean loading = false;

    static {
        // エンドポイント定義を初期化させる
        String baseUrl = ApiEndpoints.BASE_URL;
    }

    /**
     * リスナーを登録する
     */
    public void setListener(AddFriendListener listener) {
        // A null argument means one registrant is leaving. Example: two screens register, the
        // first null call leaves the count at 1 and the listener in place, and the second null
        // call clears it.
        if (listener == null) {
            if (--listenerCount == 0) {
                logicListener = null;
            }
        } else {
            // Each non-null registration replaces the stored listener, so the most recent
            // registrant gets the callbacks while older ones are still counted.
            listenerCount++;
            logicListener = listener;
        }
    }

    /**
     * リクエスト・IDを取得
     */
    public void requestOneTimeId() {
        if (logicListener != null) {
            friendIds = logicListener.getFriendIds();
        }

        PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String responseText) throws Exception {
                // A null body is ignored, and the listener hears nothing.
                if (responseText == null) {
                    return;
                }
                try {
                    // The body is URL-decoded as UTF-8 before JSON parsing, so '+' becomes a space
                    // and %XX escapes become characters.
                    String urlEncoded = URLDecoder.decode(responseText, "UTF-8");
                    JSONObject object = new JSONObject(urlEncoded);
                    ResultData retData = ResultData.fromJSON(object.getJSONObject("ret"));
                    // A flag of 0 in the "ret" object marks success; any other value goes to the
                    // error branch.
                    if (retData.getFlag() == 0) {
                        JSONObject dataJs = object.getJSONObject("data");
                        if (Log.isEnabled()) {
                            Log.log("AddFriendLogic", "one_time_data:" + dataJs.toString());
                        }
                        // A missing expiration or nowTime key leaves that value at 0, and the
                        // listener still receives it.
                        Long expire = 0L, nowTime = 0L;
                        if (dataJs.has("oneTimeId")) {
                            oneTimeId = dataJs.get("oneTimeId").toString();
                        }
                        if (dataJs.has("expiration")) {
                            expire = Long.parseLong(dataJs.get("expiration").toString());
                        }
                        if (dataJs.has("nowTime")) {
                            nowTime = Long.parseLong(dataJs.get("nowTime").toString());
                        }
                        boolean isCreate = false;
                        // Boolean.parseBoolean gives true only for the text "true" in any letter
                        // case; a missing key or any other text gives false.
                        if (dataJs.has("createFlag")) {
                            isCreate = Boolean.parseBoolean(dataJs.get("createFlag").toString());
                        }

                        if (logicListener != null) {
                            logicListener.addFriendRequest(oneTimeId, expire, nowTime, isCreate);
                        }
                    } else {
                        if (Log.isEnabled()) {
                            Log.log("AddFriendLogic",
                                    "error_code:" + retData.getError_code() + ", message:" + retData.getMessage());
                        }
                        // When handleVersionResponse returns true, the version check has taken
                        // over this reply, so no error reaches the screen.
                        boolean isVersionCheckSkip = VersionCheckListenerManager.handleVersionResponse(retData.getError_code(), object);
                        if (isVersionCheckSkip == false) {
                            reportError(AddFriendLogic.this, ERROR_TYPE.GET_ONE_TIME_ID);
                        }
                    }
                } catch (Exception e) {
                    // Parse failures, such as a missing "ret" or "data" object, leave onSuccess
                    // unchanged.
                    throw e;
                }
            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                reportError(AddFriendLogic.this, ERROR_TYPE.GET_ONE_TIME_ID);
            }
        });
        // Cleared before the request is sent, so a failed request leaves an empty ID rather than
        // the previous one.
        oneTimeId = "";

        JSONObject bodyJs = new JSONObject();
        try {
            bodyJs.put("user_id", MainUserData.getInstance().userId);
            bodyJs.put("type", 0);
            bodyJs.put("res_code", 1);
            // Common parameters are added after the keys for this call; a JSONException is
            // rethrown as an unchecked exception.
            VersionCheckListenerManager.addCommonParams(bodyJs);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) request).execute(ApiEndpoints.ONE_TIME_ID, bodyJs.toString());
    }

    /**
     * ユザーを追加する
     */
    public void addTargetFriend() {
        // Does nothing when no target is chosen. Following addFriend's mapping, a successful add
        // calls onFriendDelete, while a transport failure or an unhandled server error calls
        // showFriend.
        if (targetUser != null) {
            addFriend(targetUser, new TimerListener() {
                @Override
                public void onStart() {
                    if (logicListener != null) {
                        logicListener.showFriend(targetUser);
                    }
                }

                @Override
                public void onPause() {
                    if (logicListener != null) {
                        logicListener.onFriendDelete(targetUser);
                    }
                }

                @Override
                public void onEnd() {
                    if (logicListener != null) {
                        logicListener.showFriend(targetUser);
                    }
                }
            });
        }
    }

    /**
     *  ブロックする
     */
    public void blockTarget() {
        // Does nothing when no target is chosen. With blockUser's mapping, success calls
        // onFriendBlock, and both failure paths report CONNECT_ERROR.
        if (targetUser != null) {
            blockUser(targetUser, new TimerListener() {
                @Override
                public void onStart() {
                    reportError(AddFriendLogic.this, ERROR_TYPE.CONNECT_ERROR);
                }

                @Override
                public void onPause() {
                    if (logicListener != null) {
                        logicListener.onFriendBlock(targetUser);
                    }
                }

                @Override
                public void onEnd() {
                    reportError(AddFriendLogic.this, ERROR_TYPE.CONNECT_ERROR);
                }
            });
        }
    }

    /**
     * リスナーを登録する
     */
    public void setPendingListener(PagedListener listener) {
        // Counts registrations the same way as setListener, but on its own counter, so the two
        // listeners come and go independently.
        if (listener == null) {
            if (--pendingListenerCount == 0) {
                this.pendingListener = null;
            }
        } else {
            pendingListenerCount++;
            pendingListener = listener;
        }
    }

    public void cancelRequest() {
        // The pending listener takes priority, and the main listener gets onFriendAdded only when
        // there is no pending listener; with neither set, nothing happens.
        if (pendingListener != null) {
            pendingListener.onPageRefresh();
        } else if (logicListener != null) {
            logicListener.onFriendAdded();
        }
    }

    /**
     * エラーを表示
     */
    public static void reportError(AddFriendLogic logic, ERROR_TYPE errCode) {
        if (logic.logicListener != null) {
            logic.logicListener.showFriendError(errCode);
        }
    }

    /**
     * ブロックする
     */
    public static void blockUser(final UserData u, final TimerListener listener) {
        // A null user or listener returns at once, with no request and no callback.
        if (u == null || listener == null) {
            return;
        }

        PostRequest requestTask = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String responseText) throws Exception {
                // Same decoding and flag check as requestOneTimeId, but the result goes to the
                // TimerListener, and flag 0 calls onPause.
                String urlEncoded = URLDecoder.decode(responseText, "UTF-8");
                JSONObject object = new JSONObject(urlEncoded);
                ResultData retData = ResultData.fromJSON(object.getJSONObject("ret"));
                if (retData.getFlag() == 0) {
                    listener.onPause();
                } else {
                    if (Log.isEnabled()) {
                        Log.log("AddFriendLogic",
                                "error_code:" + retData.getError_code() + ", message:" + retData.getMessage());
                    }
                    boolean isVersionCheckSkip = VersionCheckListenerManager.handleVersionResponse(retData.getError_code(), object);
                    if (isVersionCheckSkip == false) {
                        listener.onEnd();
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                // Transport failures are signalled through onStart, not onEnd.
                listener.onStart();
            }
        });

        JSONObject bodyJs = new JSONObject();
        try {
            bodyJs.put("user_id", MainUserData.getInstance().userId);
            bodyJs.put("target_id", u.getId());
            bodyJs.put("block", true);
            bodyJs.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(bodyJs);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) requestTask).execute(ApiEndpoints.BLOCK_USER, bodyJs.toString());
    }

    /**
     * 他の画面に移行する
     */
    public void moveToScene(NEXT_SCENE type) {
        // Clearing the target here means a later addTargetFriend or blockTarget does nothing until
        // a new targetUser is set.
        if (type == NEXT_SCENE.QR_READ) {
            targetUser = null;
        }
        if (logicListener != null) {
            logicListener.moveToScene(type);
        }
    }

    /**
     * ユザーを追加する
     */
    public static void addFriend(final UserData u, final TimerListener listener) {
        // A null user or listener returns without sending anything.
        if (u == null || listener == null) {
            return;
        }

        PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String responseText) throws Exception {
                String urlEncoded = URLDecoder.decode(responseText, "UTF-8");
                JSONObject object = new JSONObject(urlEncoded);
                ResultData retData = ResultData.fromJSON(object.getJSONObject("ret"));
                if (retData.getFlag() == 0) {
                    listener.onPause();
                } else {
                    if (Log.isEnabled()) {
                        Log.log("AddFriendLogic",
                                "error_code:" + retData.getError_code() + ", message:" + retData.getMessage());
                    }
                    boolean isVersionCheckSkip = VersionCheckListenerManager.handleVersionResponse(retData.getError_code(), object);
                    if (isVersionCheckSkip == false) {
                        listener.onEnd();
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                listener.onStart();
            }
        });

        JSONObject bodyJs = new JSONObject();
        try {
            bodyJs.put("user_id", MainUserData.getInstance().userId);
            // The target is identified only by its getId() value; nothing else about the user is
            // sent.
            bodyJs.put("friend_id", u.getId());
            bodyJs.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(bodyJs);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) request).execute(ApiEndpoints.ADD_FRIEND, bodyJs.toString());
    }

    /**
     * 友人リクエスト
     */
    public static void addFriends(final ArrayList<Long> ids, final TimerListener listener) {
        // A null listener returns at once; ids must be non-null because isEmpty is called on it
        // next.
        if (listener == null) {
            return;
        }
        // An empty list counts as success: onPause fires and the server is never contacted.
        if (ids.isEmpty()) {
            listener.onPause();
            return;
        }

        PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String responseText) throws Exception {
                String urlEncoded = URLDecoder.decode(responseText, "UTF-8");
                JSONObject object = new JSONObject(urlEncoded);
                ResultData retData = ResultData.fromJSON(object.getJSONObject("ret"));
                if (retData.getFlag() == 0) {
                    listener.onPause();
                } else {
                    if (Log.isEnabled()) {
                        Log.log("AddFriendLogic",
                                "error_code:" + retData.getError_code() + ", message:" + retData.getMessage());
                    }
                    boolean isVersionCheckSkip = VersionCheckListenerManager.handleVersionResponse(retData.getError_code(), object);
                    if (isVersionCheckSkip == false) {
                        listener.onEnd();
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                listener.onStart();
            }
        });

        // All ids go in one friend_id_list string joined with ",", posted to the same ADD_FRIEND
        // endpoint that the single-user call uses.
        String idList = TextUtils2.join(",", ids);
        JSONObject bodyJs = new JSONObject();
        try {
            bodyJs.put("user_id", MainUserData.getInstance().userId);
            bodyJs.put("friend_id_list", idList);
            bodyJs.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(bodyJs);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) request).execute(ApiEndpoints.ADD_FRIEND, bodyJs.toString());
    }
}
