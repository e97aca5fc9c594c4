/*
 * On decline, clears the activity's dialog slot and its pending-invite flag without adding a
 * friend, so a later invite dialog can be shown.
 */
package com.veldevo.welvorix.android.task.main;

import android.view.View;

public class InviteDeclineListener implements View.OnClickListener {
	public final InviteDialogTask task;

	
	public InviteDeclineListener(InviteDialogTask task) {
		this.task = task;
	}

	@Override
	public void onClick(View v) {
		task.activity.inviteDialog = null;
		task.activity.logic.invitePending = false;
	}
}
