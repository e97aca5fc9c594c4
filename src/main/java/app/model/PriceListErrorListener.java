/*
 * One no-argument callback, so the listener gets no cause of failure.
 */
package app.model;

/**
 * Told when the coin price list could not be loaded.
 */
public interface PriceListErrorListener {
    void onError();
}
