/*
 * Timer listener for one rejected user: the MainTabLogic view's list is refreshed at start and end
 * and the user is removed from it on pause, and each step is skipped while view is null.
 */
package app.welvorix.callback;

import app.model.TimerListener;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

public class UserRejectCallback implements TimerListener {

	public final MainTabLogic logic;
	public final UserData user;

	public UserRejectCallback(MainTabLogic logic, UserData user) {
		this.logic = logic;
		this.user = user;
	}

	@Override
	public void onStart() {
		if (logic.view != null) {
			logic.view.refreshList();
		}
	}

	@Override
	public void onPause() {
		if (logic.view != null) {
			logic.view.removeUser(user);
		}
	}

	@Override
	public void onEnd() {
		if (logic.view != null) {
			logic.view.refreshList();
		}
	}

}
