/*
 * Runs one second of the one-time ID countdown on the UI thread, using the static times in
 * AddFriendActivity. Once the expiration falls behind the local clock, it stops the timer and asks
 * the logic for a new ID. Otherwise it shows the remaining minutes and seconds on both the QR page
 * and the one-time ID page, shows the ID on the latter, and advances the clock by one second.
 */
package com.veldevo.welvorix.android.task.main.tab.friends.addfriend;

import android.content.Context;
import android.widget.TextView;

import app.friends.addfriend.onetime.AddFriendOnetimeFragment;
import app.common.client.android.ui.main.tab.friends.addfriend.qrcode.QrReadFragment;
import app.storage.Log;

import com.veldevo.welvorix.android.R;

public class CountdownTick implements Runnable {
	public final CountdownTask task;

	public CountdownTick(CountdownTask task){
		this.task = task;
	}

	@Override
	public void run() {
		if(Log.isEnabled()) Log.warn("checkTimeId", "expiration:" + AddFriendActivity.expirationTime + " now:" + AddFriendActivity.currentTime + " diff:" + (AddFriendActivity.expirationTime - AddFriendActivity.currentTime) / 1000);
		// Example: expiration 125000 and current 0 give 125 s, shown as 2 and 5; after 125 ticks
		// the difference is 0 and the label still shows zero, and the next tick sees -1000 and
		// renews the ID.
		if(AddFriendActivity.expirationTime - AddFriendActivity.currentTime < 0){
			// the one-time id has expired, request a new one
			task.updater.activity.countdownTimer.cancel();
			task.updater.activity.logic.requestOneTimeId();
		}else{
			QrReadFragment keyword_fragment = task.updater.activity.keywordFragment;
			if(keyword_fragment != null){
				TextView limit_text = keyword_fragment.limitTimeText;
				if(limit_text != null){
					Context context = keyword_fragment.context;
					if(context != null){
						long remaining = (AddFriendActivity.expirationTime - AddFriendActivity.currentTime) / 1000;
						// expirationTime stays -1 until the first ID arrives, so the label is
						// never set from the initial values.
						if(AddFriendActivity.expirationTime > 0 && remaining >= 0){
							limit_text.setText(context.getString(R.string.onetime_fragment_onetime_limit_time, Long.valueOf(remaining / 60), Long.valueOf(remaining % 60)));
						}
					}
				}
			}

			AddFriendOnetimeFragment onetime_fragment = task.updater.activity.onetimeFragment;
			if(onetime_fragment != null){
				// The ID comes from the updater that started this timer, not from the static
				// field; a null or empty ID leaves the text unchanged.
				String id = task.updater.oneTimeId;
				if(onetime_fragment.oneTimeIdText != null && id != null && !id.isEmpty()){
					onetime_fragment.oneTimeIdText.setText(id);
				}
				TextView limit_text = onetime_fragment.limitTimeText;
				if(limit_text != null){
					Context context = onetime_fragment.context;
					if(context != null){
						long remaining = (AddFriendActivity.expirationTime - AddFriendActivity.currentTime) / 1000;
						if(AddFriendActivity.expirationTime > 0 && remaining >= 0){
							limit_text.setText(context.getString(R.string.onetime_fragment_onetime_limit_time, Long.valueOf(remaining / 60), Long.valueOf(remaining % 60)));
						}
					}
				}
			}

			// The clock advances only here, once per tick, instead of reading the device time.
			AddFriendActivity.currentTime += 1000;
		}
	}
}
