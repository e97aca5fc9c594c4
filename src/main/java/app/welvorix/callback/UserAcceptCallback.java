/*
 * Timer listener for one accepted user: the MainTabLogic view refreshes that user at start and end
 * and updates it with true on pause, and each step is skipped while view is null.
 */
package app.welvorix.callback;

import app.model.TimerListener;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

public class UserAcceptCallback implements TimerListener {

	public final MainTabLogic logic;
	public final UserData user;

	public UserAcceptCallback(MainTabLogic logic, UserData user) {
		this.logic = logic;
		this.user = user;
	}

	@Override
	public void onStart() {
		if (logic.view != null) {
			logic.view.refreshUser(user);
		}
	}

	@Override
	public void onPause() {
		if (logic.view != null) {
			logic.view.updateUser(user, true);
		}
	}

	@Override
	public void onEnd() {
		if (logic.view != null) {
			logic.view.refreshUser(user);
		}
	}

}
