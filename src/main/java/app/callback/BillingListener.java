/*
 * Callbacks for a billing flow: the implementer supplies the BillingStub item and an EventMarker
 * state, and is notified at start, ok, wait, retry, done and close, and on errors.
 */
package app.callback;

import app.billing2.BillingStub;
import app.model.BillingSignal;
import app.stream.event.EventMarker;
import com.veldevo.welvorix.core.logic.BillingLogic;

public interface BillingListener {
    void onBillingStart();
    BillingStub getBillingItem();
    EventMarker getBillingState();
    void onBillingOk();

    void onBillingWait();
    void onBillingRetry();
    void onBillingDone();
    void showBillingError(BillingLogic.ERROR_TYPE type, BillingSignal result);
    void onBillingClose();
}
