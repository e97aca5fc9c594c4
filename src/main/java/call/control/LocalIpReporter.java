/*
 * Runnable that reports this device's local IP address and the current user ID to LinkcastLogic.
 */
package call.control;

import app.util.AppUtils;
import app.storage.Log;
import core.net.LinkcastLogic;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.core.MainUserData;

import java.net.SocketException;

public class LocalIpReporter implements Runnable {

    public LocalIpReporter(CallManager callManager) {

    }

    @Override
    public void run() {
        // The numeric user ID becomes a string by appending it to an empty builder.
        final String userId = AppUtils.newBuilderWith("").append(MainUserData.getInstance().userId).toString();
        try {
            String localIp = BaseApplication.instance.getIpAddress2();
            // A null address skips the connect call and only logs an error, so nothing is sent.
            if (localIp != null) {
                if (Log.isEnabled())
                    Log.log("CallManager", "localIp:" + localIp);
                LinkcastLogic.getInstance().connect(localIp, userId);
            }
            else {
                if (Log.isEnabled())
                    Log.error("CallManager", "localIp is nil.");
            }
        }
        catch (SocketException e) {
            if (Log.isEnabled())
                Log.error("CallManager", "getLocalIp() throws SocketException!");
        }
    }
}
