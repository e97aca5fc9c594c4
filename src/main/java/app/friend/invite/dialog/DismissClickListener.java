/*
 * Click handler that dismisses the holder's dialog first and then, when a listener is set, asks it
 * to refresh.
 */
package app.friend.invite.dialog;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
	public final RejectDialogHolder owner;
	public final FriendActionListener listener;

	public DismissClickListener(RejectDialogHolder owner, FriendActionListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		owner.dismiss();
		if ( listener != null ) {
			listener.onRefresh();
		}
	}
}
