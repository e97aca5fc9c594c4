/*
 * A plain holder: both values are set once in the constructor and read directly through public
 * final fields.
 */
package app.login.listener;

import app.model.LoginCallback;

/**
 * Callback of the moving login's request: the listener whose screen started it and the moving ID
 * it sent, which becomes the peer name of the connection.
 */
public class LoginListenerImpl implements LoginCallback {
    public final MovingIdLoginClickListener owner;
    /**
     * Kept exactly as the screen passed it.
     */
    public final String peerName;

    public LoginListenerImpl(MovingIdLoginClickListener owner, String peerName) {
        this.owner = owner;
        this.peerName = peerName;
    }
}
