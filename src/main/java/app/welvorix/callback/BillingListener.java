/*
 * An EventListener that only keeps the BillingLogic given to its constructor in a public final
 * field.
 */
package app.welvorix.callback;

import app.stream.event.EventListener;
import com.veldevo.welvorix.core.logic.BillingLogic;

public class BillingListener implements EventListener {

    public final BillingLogic logic;

    public BillingListener(BillingLogic logic) {
        this.logic = logic;
    }
}
