/*
 * Click handler that dismisses the holder's current dialog and then has RejectDialogHolder show
 * its reject dialog for the same activity, user and listener. The confirm step hands over to the
 * reject step this way.
 */
package app.friend.invite.dialog;

import android.app.Activity;
import android.view.View;

import com.veldevo.welvorix.core.data.UserData;

public class ConfirmClickListener implements View.OnClickListener {
	public final RejectDialogHolder owner;
	public final Activity activity;
	public final UserData userData;
	public final FriendActionListener listener;

	public ConfirmClickListener(RejectDialogHolder owner, Activity activity, UserData userData, FriendActionListener listener) {
		this.owner = owner;
		this.activity = activity;
		this.userData = userData;
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		owner.dismiss();
		RejectDialogHolder.showRejectDialog(owner, activity, userData, listener);
	}
}
