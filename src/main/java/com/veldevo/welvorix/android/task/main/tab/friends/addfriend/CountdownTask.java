/*
 * A timer task that, on each tick of the countdown timer, moves the work from the timer thread
 * onto the activity's UI thread by posting a CountdownTick.
 */
package com.veldevo.welvorix.android.task.main.tab.friends.addfriend;

import java.util.TimerTask;

public class CountdownTask extends TimerTask {
	public final OneTimeIdUpdater updater;

	public CountdownTask(OneTimeIdUpdater updater){
		this.updater = updater;
	}

	@Override
	public void run() {
		updater.activity.runOnUiThread(new CountdownTick(this));
	}
}
