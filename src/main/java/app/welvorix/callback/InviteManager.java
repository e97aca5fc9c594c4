/*
 * Gets a shareable invite link for the attached view. sendInvite first reuses a URL the view
 * already holds; otherwise it posts the user id to the invite endpoint, builds a locale-specific
 * long URL from the returned invite code and posts that to the short-URL endpoint, whose reply
 * goes to InviteShortUrlCallback with this manager. setView counts attaches, so the view field is
 * cleared only once every attach has been matched by a detach. Server errors the version check
 * does not handle, and transport failures, go to the view's showConnectionError.
 */
package app.welvorix.callback;

import app.callback.RequestCallback;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteManager {

    public RequestCallback view = null;
    /**
     * Number of non-null setView calls not yet matched by a null call.
     */
    public byte refCount = 0;

    public void setView(RequestCallback view) {
        if (view == null) {
            // Passing null detaches: two attaches then one detach leave refCount at 1 and the view
            // kept; the second detach brings it to 0 and clears it. A non-null view replaces the
            // current one.
            refCount--;
            if (refCount == 0) {
                this.view = null;
            }
        } else {
            refCount++;
            this.view = view;
        }
    }

    public void sendInvite() {
        // Captured once so the cached-URL check and the share both use the same view even if
        // setView runs in between.
        final RequestCallback callback = view;
        if (callback == null) {
            return;
        }

        String cachedUrl = callback.getInviteUrl();
        // A non-empty cached URL is shared directly and no request is sent.
        if (cachedUrl != null && !cachedUrl.isEmpty()) {
            callback.shareInviteUrl(cachedUrl);
            return;
        }

        ResultCallback responseCallback = new ResultCallback() {
            @Override
            public void onSuccess(String responseBody) throws Exception {
                String decoded = URLDecoder.decode(responseBody, "UTF-8");
                JSONObject json = new JSONObject(decoded);

                if (Log.isEnabled()) {
                    Log.warn("InviteLogic", "invite complete. " + decoded);
                }

                ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
                // Flag 0 is success; if data has no invite_code, nothing further happens and the
                // view is not told.
                if (result.getFlag() == 0) {
                    JSONObject dataJson = json.getJSONObject("data");
                    if (dataJson.has("invite_code")) {
                        String inviteCode = dataJson.getString("invite_code");
                        // The Japanese locale picks jaInviteBase and any other locale
                        // enInviteBase; the code is appended with no separator.
                        String longUrl = MainUserData.getInstance().locale == MainUserData.Locale.ja_JP
                                ? ApiEndpoints.jaInviteBase.url + inviteCode
                                : ApiEndpoints.enInviteBase.url + inviteCode;

                        PostRequest shortUrlRequest = RequestFactory.createPostRequest(new InviteShortUrlCallback(InviteManager.this));
                        JSONObject body = new JSONObject();
                        try {
                            body.put("long_url", longUrl);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        ((AsyncPostRequest) shortUrlRequest).execute(ApiEndpoints.shortUrlEndpoint, body.toString());
                    }
                } else {
                    // A false return means the version check did not take this error, so the view
                    // is shown a connection error.
                    if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                        if (view != null) {
                            view.showConnectionError();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                // The view field is read at reply time, so a view detached meanwhile gets no call.
                if (view != null) {
                    view.showConnectionError();
                }
            }
        };

        PostRequest request = RequestFactory.createPostRequest(responseCallback);
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", MainUserData.getInstance().userId);
            params.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.inviteEndpoint, params.toString());
    }
}
