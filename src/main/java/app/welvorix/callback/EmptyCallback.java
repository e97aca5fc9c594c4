/*
 * Discards every successful response and only prints the stack trace of a failure.
 */
package app.welvorix.callback;

import app.net.ResultCallback;

public final class EmptyCallback implements ResultCallback {

    @Override
    public void onSuccess(String response) throws Exception {
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
    }
}
