/*
 * A Runnable that shows one invite dialog naming the given user, with the accept and decline
 * buttons handled by the two listeners in this package. The activity's inviteDialog field works as
 * a single-dialog slot: it is filled here, it blocks another dialog while it is set, and either
 * listener empties it.
 */
package com.veldevo.welvorix.android.task.main;

import android.app.Activity;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.UserData;

public class InviteDialogTask implements Runnable {
	public final MainTabActivity activity;
	public final UserData data;

	public InviteDialogTask(MainTabActivity activity, UserData data) {
		this.activity = activity;
		this.data = data;
	}
	
	@Override
	public void run() {
		if (activity.isFinishing()) {
			return;
		}
		
		if (activity.inviteDialog != null) {
			return;
		}

		Activity context = activity;
		activity.inviteDialog = CommonVariable.getInstance().buildStringDialog(
				context,
				R.string.invited_dialog_title,
				context.getString(R.string.invited_dialog_message, data.getName()),
				R.string.invited_dialog_to_friend,
				new InviteAcceptListener(this),
				R.string.invited_dialog_close,
				new InviteDeclineListener(this),
				null
			);
		
		activity.inviteDialog.show();
	}
}
