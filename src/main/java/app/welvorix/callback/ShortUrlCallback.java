/*
 * Receives one shortened URL and drives a chain of requests held in a WelvorixLogic.ShortUrlState
 * listener. A reply starting with "http" is appended to the state's url list, and the next index
 * is requested through the state's logic. Any other reply, or a transport failure, finishes the
 * state. With a null listener the result is only logged.
 */
package app.welvorix.callback;

import java.net.URLDecoder;

import app.model.ShortUrlListener;
import app.net.ResultCallback;
import app.storage.Log;

public class ShortUrlCallback implements ResultCallback {
    private final ShortUrlListener listener;
    public ShortUrlCallback(WelvorixLogic c, ShortUrlListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        // The decoded body itself is the URL; no JSON envelope is parsed here.
        String url = URLDecoder.decode(response, "UTF-8");
        if (Log.isEnabled()) {
            Log.warn("WelvorixLogic", "getShortUrl complete. "+url);
        }
        if (listener != null) {
            if (url.startsWith("http")) {
                // The listener must be a WelvorixLogic.ShortUrlState, or this cast throws
                // ClassCastException.
                WelvorixLogic.ShortUrlState state = (WelvorixLogic.ShortUrlState)listener;
                state.urls.add(url);
                // Advances by one; e.g. a reply at index 2 requests index 3 with the same count,
                // list and extra.
                state.logic.requestShortUrls(state.index+1, state.count, state.urls, state.extra);
            } else {
                // A reply not beginning with "http" ends the chain, keeping the URLs already
                // collected in state.urls.
                WelvorixLogic.ShortUrlState state = (WelvorixLogic.ShortUrlState)listener;
                state.finish();
            }
        }
    }

    @Override
    public void onFailure(final Exception e) {
        e.printStackTrace();
        if (listener != null) {
            WelvorixLogic.ShortUrlState state = (WelvorixLogic.ShortUrlState)listener;
            // A failed request finishes the state instead of skipping to the next index.
            state.finish();
        }
    }
}
