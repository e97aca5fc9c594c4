/*
 * The billing logic reads the charge info marker through this interface and passes errors to it
 * together with the signal that came with them.
 */
package app.callback;

import app.model.BillingSignal;
import app.stream.event.EventMarker;
import com.veldevo.welvorix.core.logic.BillingLogic;

/**
 * What the billing logic reaches the coin charge screen through.
 */
public interface BillingDelegate {
    EventMarker getChargeInfo();
    void showBillingError(BillingLogic.ERROR_TYPE errorType, BillingSignal signal);
}
