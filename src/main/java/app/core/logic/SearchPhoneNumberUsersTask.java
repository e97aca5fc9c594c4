/*
 * Parses a response body into the recommended-user list and hands it to the startup loader held by
 * the LinkcastLogic. It does nothing when that loader is missing or the body is null or empty. Any
 * decoding or parsing failure is logged and printed instead of being thrown out of run.
 */
package app.core.logic;

import app.storage.Log;
import app.util.AppUtils;
import app.welvorix.callback.StartupDataLoader;

import core.net.LinkcastLogic;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The engine found app users among the phone numbers of the contacts; they become recommended
 * users of the startup loader.
 */
public class SearchPhoneNumberUsersTask implements Runnable {

    public final LinkcastLogic logic;
    public final String body;

    public SearchPhoneNumberUsersTask(LinkcastLogic logic, String body) {
        this.logic = logic;
        this.body = body;
    }

    @Override
    public void run() {
        StartupDataLoader loader = logic.startupDataLoader;
        if (loader == null || body == null || body.isEmpty()) {
            return;
        }
        try {
            String decoded = AppUtils.decodeBody(body);
            JSONArray users;
            // After trimming, a leading "[" means a bare array; anything else must be an object
            // whose "users" key holds the array.
            if (decoded.trim().startsWith("[")) {
                users = new JSONArray(decoded);
            } else {
                users = new JSONObject(decoded).getJSONArray("users");
            }
            loader.applyRecommendedUsers(users);
        } catch (Exception e) {
            if (Log.isEnabled()) Log.error("SearchPhoneNumberUsersTask", "bad body: " + e);
            e.printStackTrace();
        }
    }
}
