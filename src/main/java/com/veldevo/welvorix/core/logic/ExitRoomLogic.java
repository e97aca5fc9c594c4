/*
 * Leaves one or more rooms. exitRooms posts the room IDs joined with commas to the room exit
 * endpoint and, on success, hands the same ID list back to the ExitRoomListener. A transport
 * failure, or a server error that the version check does not take over, is reported as
 * DELETE_ROOM_ERROR through reportError. setListener reference-counts the listener, and each
 * callback is skipped when it is null.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.ExitRoomListener;
import app.storage.Log;
import app.welvorix.callback.RefCountedHolder;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import crypto.text.TextUtils2;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ルーム退出ロジック
 */
public class ExitRoomLogic implements RefCountedHolder {
    public enum ERROR_TYPE {
        GET_NO_DATA, NOT_SELECTED, EXIT_ROOM_ERROR, DELETE_ROOM_ERROR
    }

    public ExitRoomListener listener = null;
    public byte listenerCount = 0;

    /**
     * exitRooms works from the ID list passed to it and does not read or change this list.
     */
    public ArrayList<RoomData> rooms = new ArrayList<>();

    /**
     * リスナーを登録する
     */
    public void setListener(ExitRoomListener listener) {
        // Null decrements the count and clears the listener only at exactly zero; each non-null
        // call replaces the listener and adds one.
        if (listener == null) {
            if (--listenerCount == 0) {
                this.listener = null;
            }
        } else {
            listenerCount++;
            this.listener = listener;
        }
    }

    /**
     * 終了を通知する
     */
    public void notifyFinish() {
        if (listener != null) {
            listener.onExitRoomDone();
        }
    }

    /**
     * 退出する
     */
    public void exitRooms(final ArrayList<Long> roomIds) {
        // roomIds must be non-null; an empty list returns with no request and no callback.
        if (roomIds.isEmpty()) {
            return;
        }
        PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String responseText) throws Exception {
                // A null body is ignored, and the listener gets neither a success nor an error.
                if (responseText == null) {
                    return;
                }
                try {
                    // The body is URL-decoded as UTF-8 before it is parsed as JSON.
                    String urlEncoded = URLDecoder.decode(responseText, "UTF-8");
                    JSONObject object = new JSONObject(urlEncoded);
                    ResultData retData = ResultData.fromJSON(object.getJSONObject("ret"));
                    // On flag 0 the listener receives the caller's own roomIds list, the one
                    // captured when the request was built.
                    if (retData.getFlag() == 0) {
                        if (listener != null) {
                            listener.exitRooms(roomIds);
                        }
                    } else {
                        if (Log.isEnabled()) {
                            Log.log("ExitRoomLogic",
                                    "error_code:" + retData.getError_code() + ", message:" + retData.getMessage());
                        }
                        // A true result means the version check handled the reply, so the screen
                        // is not shown an error.
                        boolean isVersionCheckSkip = VersionCheckListenerManager.handleVersionResponse(retData.getError_code(), object);
                        if (isVersionCheckSkip == false) {
                            reportError(ExitRoomLogic.this, ERROR_TYPE.DELETE_ROOM_ERROR);
                        }
                    }
                } catch (Exception e) {
                    // Parse failures, such as a missing "ret" object, leave onSuccess unchanged.
                    throw e;
                }
            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                // Transport failures also report DELETE_ROOM_ERROR, not EXIT_ROOM_ERROR, so the
                // listener cannot tell them from server errors.
                reportError(ExitRoomLogic.this, ERROR_TYPE.DELETE_ROOM_ERROR);
            }
        });

        // All IDs travel in the single room_id field as one string joined with ",".
        String strRoom = TextUtils2.join(",", roomIds);
        JSONObject bodyJs = new JSONObject();
        try {
            bodyJs.put("room_id", strRoom);
            bodyJs.put("user_id", MainUserData.getInstance().userId);
            bodyJs.put("mode", 1);
            bodyJs.put("res_code", 1);
            // Common parameters are added after the keys for this call; a JSONException is
            // rethrown as an unchecked exception.
            VersionCheckListenerManager.addCommonParams(bodyJs);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) request).execute(ApiEndpoints.ROOM_EXIT, bodyJs.toString());
    }

    /**
     * エラーを表示
     */
    public static void reportError(ExitRoomLogic logic, ERROR_TYPE errCode) {
        // logic must be non-null; the error is dropped when that instance has no listener.
        if (logic.listener != null) {
            logic.listener.showExitRoomError(errCode);
        }
    }
}
