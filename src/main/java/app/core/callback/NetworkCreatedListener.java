/*
 * Callback with a single method that receives the id of the network that was created.
 */
package app.core.callback;

/**
 * Told once, when the network asked for has been created.
 */
public interface NetworkCreatedListener {

    void onNetworkCreated(long networkId);
}
