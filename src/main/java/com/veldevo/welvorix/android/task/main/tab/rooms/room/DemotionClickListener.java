/*
 * Sends the room-exit request for the confirm dialog's positive button, then closes the dialog.
 * The request is posted asynchronously to the ROOM_EXIT endpoint with the room id, the main user
 * id, fixed mode and res_code values and the common parameters. Its reply goes to a
 * SetRoomCallback for the same RoomLogic.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.view.View;

import app.welvorix.callback.SetRoomCallback;
import app.storage.Log;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.RoomLogic;

import org.json.JSONException;
import org.json.JSONObject;

public class DemotionClickListener implements View.OnClickListener {
    public final ConfirmDialogTask task;

    public DemotionClickListener(ConfirmDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        // The room is the one of the activity that shows the dialog.
        RoomLogic roomLogic = this.task.activity.roomLogic;
        // Without a room window and room data there is no room to leave, so no request is made,
        // but the dialog still closes.
        if (roomLogic.roomWindow != null && roomLogic.roomData != null) {
            if (Log.isEnabled()) {
                Log.warn("RoomLogic", "demotion");
            }
            AsyncPostRequest demotionReq = (AsyncPostRequest) RequestFactory.createPostRequest(new SetRoomCallback(roomLogic));
            JSONObject demotionReqJson = new JSONObject();
            try {
                demotionReqJson.put("room_id", roomLogic.roomData.getId());
                demotionReqJson.put("user_id", MainUserData.getInstance().userId);
                demotionReqJson.put("mode", 2);
                demotionReqJson.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(demotionReqJson);
                ((PostRequest) demotionReq).execute(ApiEndpoints.ROOM_EXIT, demotionReqJson.toString());
            } catch (JSONException e) {
                // A JSON failure is rethrown unchecked, so the dialog is not dismissed in that
                // case.
                throw new RuntimeException(e);
            }
        }
        this.task.activity.dismissCurrentDialog();
    }
}
