/*
 * Applies a newly received one-time ID on the UI thread. It can show a toast, then copies the ID
 * and its times into AddFriendActivity's static fields and passes the ID to the logic listener's
 * showSearchResult. It then replaces any running countdown with a new one, which fires
 * CountdownTask at once and every 1000 ms after that; each tick reads this updater for the ID to
 * show.
 */
package com.veldevo.welvorix.android.task.main.tab.friends.addfriend;

import android.widget.Toast;

import app.callback.AddFriendListener;

import com.veldevo.welvorix.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class OneTimeIdUpdater implements Runnable {
	public final AddFriendActivity activity;
	public final boolean showToast;
	public final String oneTimeId;
	public final long expirationTime;
	public final long currentTime;

	public OneTimeIdUpdater(AddFriendActivity activity, boolean showToast, String oneTimeId, long expirationTime, long currentTime){
		this.activity = activity;
		this.showToast = showToast;
		this.oneTimeId = oneTimeId;
		this.expirationTime = expirationTime;
		this.currentTime = currentTime;
	}

	@Override
	public void run() {
		if(showToast){
			Toast.makeText(activity, R.string.add_friend_create_onetime_dialog, Toast.LENGTH_SHORT).show();
		}

		AddFriendActivity.oneTimeId = oneTimeId;
		AddFriendActivity.expirationTime = expirationTime;
		AddFriendActivity.currentTime = currentTime;

		AddFriendListener listener = activity.logic.logicListener;
		if(listener != null){
			listener.showSearchResult(oneTimeId);
		}

		// Cancelling first keeps only one countdown running, so the static clock is not advanced
		// twice per second.
		if(activity.countdownTimer != null){
			activity.countdownTimer.cancel();
			activity.countdownTimer = null;
		}

		activity.countdownTimer = new Timer();
		TimerTask timer_task = new CountdownTask(this);
		activity.countdownTimer.scheduleAtFixedRate(timer_task, 0, 1000);
	}
}
