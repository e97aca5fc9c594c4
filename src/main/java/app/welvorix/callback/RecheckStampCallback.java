/*
 * When presented, it logs a warning and has the main tab logic first show pending users and then
 * fetch the stamp list.
 */
package app.welvorix.callback;

import app.model.PresentListener;
import app.storage.Log;
import com.veldevo.welvorix.core.logic.MainTabLogic;

public class RecheckStampCallback implements PresentListener {

	public final MainTabLogic mainTabLogic;
	
	public RecheckStampCallback(MainTabLogic mainTabLogic){
		this.mainTabLogic = mainTabLogic;
	}
	
	@Override
	public void onPresent() {
		if(Log.isEnabled()){
			Log.warn("MainTabLogic", "recheckPresentedStamp");
		}
		mainTabLogic.showPendingUsers();
		mainTabLogic.fetchStampList();
	}
}
