/*
 * Cancel handler for the holder's dialog. It reports the cancel to the listener, when one is set,
 * before the holder is dismissed.
 */
package app.friend.invite.dialog;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {
	public final RejectDialogHolder owner;
	public final FriendActionListener listener;

	public DialogCancelListener(RejectDialogHolder owner, FriendActionListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		if ( listener != null ) {
			listener.onCanceled();
		}
		owner.dismiss();
	}
}
