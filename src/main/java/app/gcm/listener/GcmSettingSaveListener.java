/*
 * Save button handler that sends the pending notification choices held in the activity's gcmLogic
 * to the server. When gcmLogic reports no changes, it only calls onRoomSelectClear on the
 * callback. Otherwise it builds the request from gcmLogic and calls onRoomSelectAll. It then fills
 * a JSON body with the user id, the all-notification flag and the comma-joined added and removed
 * room ids, and posts the body asynchronously to the update-notification endpoint.
 */
package app.gcm.listener;

import android.view.View;

import app.welvorix.callback.GcmSettingRequest;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;

import com.veldevo.welvorix.android.task.main.tab.others.notification.gcmsetting.SettingGcmActivity;
import com.veldevo.welvorix.core.MainUserData;

import crypto.text.TextUtils2;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmSettingSaveListener implements View.OnClickListener {
    private final SettingGcmActivity activity;

    public GcmSettingSaveListener(SettingGcmActivity activity2) {
        this.activity = activity2;
    }

    public void onClick(View v) {
        // Both outcomes report through the callback, so without one a click does nothing.
        if (this.activity.gcmLogic.callback != null) {
            PostRequest request;
            if (this.activity.gcmLogic.hasChanges()) {
                request = RequestFactory.createPostRequest(new GcmSettingRequest(this.activity.gcmLogic));
            } else {
                this.activity.gcmLogic.callback.onRoomSelectClear();
                return;
            }
            // The added and removed id lists are each joined with a comma separator into a single
            // string field.
            String addedIds = TextUtils2.join(",", this.activity.gcmLogic.addedIds);
            String removedIds = TextUtils2.join(",", this.activity.gcmLogic.removedIds);
            this.activity.gcmLogic.callback.onRoomSelectAll();
            JSONObject accessData = new JSONObject();
            try {
                accessData.put("user_id", MainUserData.getInstance().userId);
                accessData.put("all_notification", this.activity.gcmLogic.flagged);
                // Each room key is added only when its joined string is non-empty, so an untouched
                // list sends no key at all.
                if (!addedIds.isEmpty()) {
                    accessData.put("active_rooms", addedIds);
                }
                if (!removedIds.isEmpty()) {
                    accessData.put("negative_rooms", removedIds);
                }
                accessData.put("res_code", 1);
                // The shared parameters are given the body before it is serialized, so anything
                // added there is sent as well.
                VersionCheckListenerManager.addCommonParams(accessData);
            } catch (JSONException e) {
                // A JSON failure is rethrown unchecked, so the post below is never reached with a
                // half-built body.
                throw new RuntimeException(e);
            }
            ((AsyncPostRequest) request).execute(ApiEndpoints.UPDATE_NOTIFICATION, accessData.toString());
        }
    }
}
