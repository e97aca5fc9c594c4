/*
 * Process-wide singleton that posts a completion push for a room to a set of users, throttled per
 * user. A user pushed within the last five minutes is dropped from the request. Every other user
 * is stamped with the current time before the request is built. The remaining ids are joined with
 * commas into a JSON body with the caller's user id, room id and post type, and are posted
 * asynchronously; the response is only logged.
 */
package app.stream.split;

import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;

import com.veldevo.welvorix.core.MainUserData;

import crypto.text.TextUtils2;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CompletionPushManager {

    /**
     * Created on the first getInstance call; getInstance is synchronized, so concurrent first
     * calls share one instance.
     */
    public static CompletionPushManager instance;

    /**
     * Maps a user id to the last time, in milliseconds, a push to that user was counted; entries
     * here are only added or overwritten.
     */
    public final HashMap<Long, Long> sentTimes = new HashMap<>();

    public static synchronized CompletionPushManager getInstance() {
        if(instance == null) {
            instance = new CompletionPushManager();
        }
        return instance;
    }

    public void sendPush(final long roomId, final HashSet<Long> targetUserIds, final int postType) {

        // 送信済みの除外
        final HashSet<Long> sendIds = new HashSet<>(targetUserIds);
        // The check and the update happen under one lock on the map, so two calls cannot both pass
        // the same user in the same window.
        synchronized(sentTimes) {
            for(final long userId : targetUserIds) {
                if(sentTimes.containsKey(userId)) {
                    final Long beforeTime = sentTimes.get(userId);
                    // Example: a user stamped 4 minutes ago (240000 ms, below 300000) is skipped
                    // and keeps the old stamp; one stamped 6 minutes ago is restamped and sent.
                    if(System.currentTimeMillis() - beforeTime < 5 * 60 * 1000) {
                        // 5分以内の送信済みは除外
                        sendIds.remove(userId);
                        continue;
                    }
                }
                // 送信済みに追加
                sentTimes.put(userId, System.currentTimeMillis());
            }
        }
        // Nothing is posted when every target was throttled or the target set was empty.
        if(sendIds.isEmpty()) {
            return;
        }

        final PostRequest postRequest = RequestFactory.createPostRequest(
                new ResultCallback() {
                    @Override
                    public void onSuccess(String s) {
                        if(Log.isEnabled()) {
                            Log.warn("CompletionPushManager", s);
                        }

                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });
        // A null request from the factory ends the call silently, with the users already stamped.
        if(postRequest == null) {
            return;
        }

        final JSONObject json = new JSONObject();
        try {
            json.put("user_id", MainUserData.getInstance().userId);
            json.put("room_id", roomId);
            // For example, ids {3, 7} become "3,7"; the order follows HashSet iteration, which is
            // not fixed.
            json.put("target_user_ids", TextUtils2.join(",", sendIds));
            json.put("post_type", postType);
            json.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(json);
        } catch(JSONException e) {
            // A JSONException is rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) postRequest).execute(ApiEndpoints.COMPLETION_PUSH, json.toString());

    }
}
