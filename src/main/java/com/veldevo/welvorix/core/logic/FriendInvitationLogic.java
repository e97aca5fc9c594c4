/*
 * Drives the friend-invitation screen by holding the user being invited and the candidate rooms,
 * sending room and invitation requests to the server, and reporting outcomes to one shared
 * listener. The listener is reference-counted through setListener, so several holders can attach
 * it, and only the last detach clears it. sendRoomIds posts every room id at once, and
 * FriendInvitationTagCallback handles the reply. invite posts a single room, handles the reply
 * itself, and removes that room from rooms when the server answers 303. currentUser must be set
 * before invite is called.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.FriendInvitationListener;
import app.welvorix.callback.FriendInvitationTagCallback;
import app.welvorix.callback.RefCountedHolder;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendInvitationLogic implements RefCountedHolder {

    public enum ERROR_TYPE {

        GET_NO_DATA,
        GET_NO_ROOM,
        NOT_SELECTED,               // 招待する部屋が選択されていない場合(invite時)
        FRIEND_INVITE_ERROR         // 招待に失敗した場合

    }

    public FriendInvitationListener listener = null;
    public byte listenerRefCount = 0;

    public UserData currentUser = null;
    /**
     * Rooms offered for invitation. sendRoomIds sends all of them, and invite removes one when the
     * server returns error 303.
     */
    public ArrayList<RoomData> rooms = new ArrayList<>();

    // nullを渡すと参照カウントを減らし、0になったらリスナーを外す
    public void setListener(FriendInvitationListener l) {
        if (l == null) {
            if(--listenerRefCount == 0) listener = null;
        }
        else {
            // Each attach replaces the listener even if one is already set. For example, attaching
            // A and then B leaves B with a count of 2, and two null calls bring the count to 0 and
            // clear B.
            ++listenerRefCount;
            listener = l;
        }
    }

    public void onBackKeyPressed() {
        if(listener != null) listener.closeScreen();
    }

    /**
     * rooms内の部屋のid一覧をカンマ区切りで送る
     * @see FriendInvitationTagCallback
     */
    public static void sendRoomIds(FriendInvitationLogic logic) {
        // With no rooms, nothing is sent and no callback is created.
        if (!logic.rooms.isEmpty()) {
            PostRequest request = RequestFactory.createPostRequest(new FriendInvitationTagCallback (logic));
            String roomIds = "";
            // Commas go only between entries, so rooms with ids 5, 8 and 12 give "5,8,12".
            for (RoomData data : logic.rooms) {
                if (!roomIds.isEmpty()) {
                    roomIds = AppUtils.concatStrings(roomIds, ",");
                }
                roomIds = AppUtils.newBuilderWith(roomIds).append(data.getId()).toString();
            }
            JSONObject param = new JSONObject();
            try {
                param.put("room_id", roomIds);
                param.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(param);
                param.put("tag_type", 0);
            } catch (JSONException e) {
                // JSON errors are rethrown unchecked, so no request is sent.
                throw new RuntimeException(e);
            }
            ((AsyncPostRequest) request).execute(ApiEndpoints.ROOM_TAGS, param.toString());
        }

    }

    public void invite(RoomData room) {
        // A missing selection is reported as NOT_SELECTED, and the server is not contacted.
        if (room == null) {
            notifyError(ERROR_TYPE.NOT_SELECTED);
            return;
        }
        PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String data) throws Exception {
                if (data == null) return;
                try {
                    // The reply arrives URL-encoded, so it is decoded as UTF-8 before parsing. The
                    // result flag and error code sit under the "ret" object.
                    final String result = URLDecoder.decode(data, "UTF-8");
                    final JSONObject json = new JSONObject(result);

                    ResultData resultData = ResultData.fromJSON(json.getJSONObject("ret"));
                    if (resultData.getFlag() == 0) {            // 招待成功
                        if (listener != null) listener.showInvitationCompleted();
                    } else {
                        if(Log.isEnabled()) Log.log("FriendInvitationLogic", "error_code:"+resultData.getError_code()+", message:"+resultData.getMessage());
                        // The listener hears about the error only when the version handler does
                        // not claim the error code. Without a listener, the error is dropped.
                        if(!VersionCheckListenerManager.handleVersionResponse(resultData.getError_code(), json)) {
                            if(listener != null) {
                                if (resultData.getError_code() == 303) {       // 303の場合は部屋をroomsから外してリスナーに通知する
                                    rooms.remove(room);
                                    listener.onRoomDeleted(room);
                                }
                                else {
                                    notifyError(FriendInvitationLogic.this, ERROR_TYPE.FRIEND_INVITE_ERROR);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Decoding and parsing errors propagate to the caller of onSuccess instead of
                    // being reported as FRIEND_INVITE_ERROR.
                    throw e;
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                notifyError(FriendInvitationLogic.this, ERROR_TYPE.FRIEND_INVITE_ERROR);
            }
        });
        JSONObject param = new JSONObject();
        try {
            param.put("room_id", room.getId());
            // The inviter comes from the MainUserData singleton, and the invitee comes from
            // currentUser.
            param.put("user_id", MainUserData.getInstance().userId);
            param.put("invited_user_id", currentUser.getId());
            param.put("entrance", 1);
            param.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(param);
            param.put("wait", true);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.FRIEND_INVITE, param.toString());
    }

    /**
     * Static form of notifyError, called from the response callbacks. Both forms show the error
     * only when a listener is attached.
     */
    public static void notifyError(FriendInvitationLogic logic, ERROR_TYPE type) {
        if (logic.listener != null) logic.listener.showError(type);
    }

    public final void notifyError(ERROR_TYPE type) {
        if (listener != null) listener.showError(type);
    }

}
