/*
 * On accept, adds the dialog's user as a friend through the activity's logic, then clears the
 * activity's dialog slot and its pending-invite flag.
 */
package com.veldevo.welvorix.android.task.main;

import android.view.View;

public class InviteAcceptListener implements View.OnClickListener {
	public final InviteDialogTask task;

	public InviteAcceptListener(InviteDialogTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(View v) {
		task.activity.logic.addFriend(task.data, true);
		task.activity.inviteDialog = null;
		task.activity.logic.invitePending = false;
	}

}
