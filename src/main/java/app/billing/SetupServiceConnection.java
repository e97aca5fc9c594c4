/*
 * The ServiceConnection for binding the billing service. On connect, it stores the binder on the
 * connection, marks setup as done and reports a success result to the listener; on disconnect, it
 * clears the binder.
 */
package app.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.veldevo.android.billing.IabResult;

/**
 * Finishes the billing setup once the Play billing service is bound, and forgets the service when
 * it goes away.
 */
public class SetupServiceConnection implements ServiceConnection {
    public final BillingConnection connection;
    public final BillingConnection.SetupFinishedListener listener;

    public SetupServiceConnection(BillingConnection connection, BillingConnection.SetupFinishedListener listener) {
        this.connection = connection;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A connection disposed of while binding reports nothing.
        if (connection.disposed) {
            return;
        }
        connection.logDebug("Billing service connected.");
        connection.service = service;
        connection.setupDone = true;
        if (listener != null) {
            // Code 0 with "Setup successful." is the only result this class reports; with a null
            // listener, the report is skipped.
            listener.onSetupFinished(new IabResult(0, "Setup successful."));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        connection.logDebug("Billing service disconnected.");
        // Only service is reset here; setupDone keeps its value.
        connection.service = null;
    }
}
