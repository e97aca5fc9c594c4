/*
 * Holds the unblock listener that UnblockUserCallback reads, a list of users and an attach count;
 * setListener counts non-null attaches and clears the listener only when detaches bring the count
 * back to zero.
 */
package app.welvorix.callback;

import app.callback.UnblockListener;
import app.net.ApiEndpoints;
import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;

public class UserListHolder implements RefCountedHolder {

    public UnblockListener listener = null;
    public byte refCount = 0;
    public ArrayList<UserData> users = new ArrayList<>();

    static {
        // Reads the endpoint so ApiEndpoints is initialised together with this class.
        String blockUserUrl = ApiEndpoints.BLOCK_USER.url;
    }

    public void setListener(UnblockListener listener) {
        if (listener == null) {
            refCount--;
            if (refCount == 0) {
                this.listener = null;
            }
        } else {
            refCount++;
            this.listener = listener;
        }
    }

    /**
     * Forwards to the listener's onRefresh only when one is attached.
     */
    public void refresh() {
        if (listener != null) {
            listener.onRefresh();
        }
    }
}
