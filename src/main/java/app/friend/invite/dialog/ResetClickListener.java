/*
 * Click handler that dismisses the holder and clears its dialog field, then, when a listener is
 * set, passes the stored user to onIgnore.
 */
package app.friend.invite.dialog;

import android.view.View;

import com.veldevo.welvorix.core.data.UserData;

public class ResetClickListener implements View.OnClickListener {
	public final RejectDialogHolder owner;
	public final FriendActionListener listener;
	public final UserData userData;

	public ResetClickListener(RejectDialogHolder owner, FriendActionListener listener, UserData userData) {
		this.owner = owner;
		this.listener = listener;
		this.userData = userData;
	}

	@Override
	public void onClick(View view) {
		owner.dismiss();
		// The field is cleared after dismiss, so the holder keeps no reference to the closed
		// dialog.
		owner.dialog = null;
		if ( listener != null ) {
			listener.onIgnore(userData);
		}
	}
}
