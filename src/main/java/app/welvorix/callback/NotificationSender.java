/*
 * Sends push notifications and builds their payloads. sendPush publishes through the shared sender
 * as an SnsPublisher with message structure "json", printing any exception from publish.
 * buildPushPayload copies post fields from a JSON object and a ServerRecord into one payload, then
 * wraps it per platform. Android gets it under "GCM"; iOS gets it under "APNS", or "APNS_SANDBOX"
 * in debug builds. Every result also carries it under "default". Each value in the returned map is
 * itself a JSON string.
 */
package app.welvorix.callback;

import app.callback.PushPublisher;
import app.notify.SnsPublisher;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import net.prilenor.ServerRecord;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSender implements RefCountedHolder {

    /**
     * One shared instance, created at class load. sender must be set before sendPush; a null
     * sender fails inside the try and is only printed.
     */
    public static NotificationSender instance = new NotificationSender();

    public PushPublisher sender;


    public void sendPush(String targetArn, String initiatorName, Map<String, String> data) {
        // The cast is outside the try, so a sender of another type throws ClassCastException to
        // the caller.
        SnsPublisher publisher = (SnsPublisher) sender;

        try {
            publisher.publish(targetArn, initiatorName, "json", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String buildPushPayload(int osId, JSONObject jsonData, ServerRecord serverRecord, String soundName, boolean renotify) throws JSONException {
        JSONObject jsonPayload = new JSONObject();


        // getInt and getLong throw JSONException when a key is missing, which buildPushPayload
        // passes on.
        jsonPayload.put("post_id", jsonData.getInt("post_id"));
        jsonPayload.put("post_at", jsonData.getLong("post_at_ms"));
        jsonPayload.put("room_id", serverRecord.userId);
        jsonPayload.put("post_type", serverRecord.level);
        jsonPayload.put("post_by", serverRecord.timestamp);
        jsonPayload.put("post_user_name", serverRecord.name);


        //マスクなしの場合のみ本文を含める
        if (!serverRecord.flag) {
            jsonPayload.put("post_content", serverRecord.title);
        }


        jsonPayload.put("text_size", serverRecord.count);
        jsonPayload.put("mask", (serverRecord.flag ? 1 : 0));
        jsonPayload.put("room_name", serverRecord.message);
        jsonPayload.put("dr_time", serverRecord.score);
        jsonPayload.put("dr_type", serverRecord.rank);
        jsonPayload.put("source_id", serverRecord.expireTime);
        jsonPayload.put("source_name", serverRecord.thumbnail);

        JSONObject messageJson = new JSONObject();
        if (osId == ApplicationBuildManager.BuildOS.ANDROID.getIndex()) {
            JSONObject androidPayload = new JSONObject();
            JSONObject jsonGcm = new JSONObject();

            // Android nests the payload string under data.default with high priority, and the
            // whole object is stored as a string under "GCM".
            jsonGcm.put("default", jsonPayload.toString());
            androidPayload.put("data", jsonGcm);
            androidPayload.put("priority", "high");

            messageJson.put("GCM", androidPayload.toString());


        } else if (osId == ApplicationBuildManager.BuildOS.IOS.getIndex()) {

            JSONObject iosPayload = new JSONObject();
            JSONObject aps = new JSONObject();

            // "local" and "category" are added to the payload only for iOS, and only when present
            // in jsonData.
            if (jsonData.has("local")) {
                jsonPayload.put("local", jsonData.getString("local"));
            }


            if (jsonData.has("category")) {
                jsonPayload.put("category", jsonData.getString("category"));
            }

            // Alert and sound are set only when renotify is true; otherwise aps carries only
            // badge, category and the flags.
            if (renotify) {
                if (serverRecord.url != null && serverRecord.url.length() > 0) {
                    aps.put("alert", serverRecord.url);
                }

                if (soundName != null) {
                    aps.put("sound", soundName);
                }
            }
            aps.put("badge", 1);

            if (jsonData.has("category")) {
                aps.put("category", jsonData.getString("category"));
            }
            aps.put("priority", "10");
            aps.put("content-available", 1);
            aps.put("mutable-content", 1);
            iosPayload.put("aps", aps);


            iosPayload.put("data", jsonPayload);
            String iosKey = "APNS";
            if (ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
                iosKey = "APNS_SANDBOX";
            }
            messageJson.put(iosKey, iosPayload.toString());
        }

        // Added for every osId; an osId matching neither platform gets only this key.
        messageJson.put("default", jsonPayload.toString());

        return messageJson.toString();

    }

}
