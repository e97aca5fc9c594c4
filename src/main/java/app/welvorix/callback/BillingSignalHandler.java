package app.welvorix.callback;

import app.welvorix.client.core.listener.BillingSignal;

/**
 * Holds a BillingListener. No BillingSignal methods are overridden here.
 */
public class BillingSignalHandler implements BillingSignal {
    public final BillingListener listener;

    public BillingSignalHandler(BillingListener listener) {
        this.listener = listener;
    }
}
