/*
 * Told when users finish loading, and when one user changes, together with a notify flag.
 */
package app.model;

import com.veldevo.welvorix.core.data.UserData;

public interface UserListener {

	public abstract void onUsersLoaded();

	public abstract void onUserChanged(UserData data,boolean notify);

}
