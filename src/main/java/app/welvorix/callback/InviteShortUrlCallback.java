/*
 * Handles the short invite URL reply. The body is URL-decoded and, if a view is attached to the
 * InviteManager, a body starting with "http" is handed to it for sharing. Any other body, or a
 * transport failure, shows a connection error.
 */
package app.welvorix.callback;

import app.net.ResultCallback;
import app.storage.Log;

import java.net.URLDecoder;

/**
 * Callback for invite short URL generation responses.
 * Passes the generated URL to the view for display and sharing.
 */
public class InviteShortUrlCallback implements ResultCallback {

    public final InviteManager inviteLogic;

    public InviteShortUrlCallback(InviteManager inviteManager) {
        this.inviteLogic = inviteManager;
    }

    @Override
    public void onSuccess(String resultData) throws Exception {
        String responseStr = URLDecoder.decode(resultData, "UTF-8");
        if (Log.isEnabled()) {
            Log.warn("InviteLogic", "getShortUrl complete. " + responseStr);
        }

        if (inviteLogic.view != null) {
            // Only a prefix test, so an "https" URL also passes; an error text returned in the
            // body fails it.
            if (responseStr.startsWith("http")) {
                inviteLogic.view.shareInviteUrl(responseStr);
            } else {
                inviteLogic.view.showConnectionError();
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();

        if (inviteLogic.view != null) {
            inviteLogic.view.showConnectionError();
        }
    }
}
