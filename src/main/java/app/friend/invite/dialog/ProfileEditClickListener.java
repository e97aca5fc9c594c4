/*
 * Click handler that closes a RejectDialogHolder dialog and passes the confirmation on to a
 * FriendActionListener.
 */
package app.friend.invite.dialog;

import android.view.View;

/**
 * Dismisses first, then calls onConfirm; a null listener makes the click only close the dialog.
 */
public class ProfileEditClickListener implements View.OnClickListener
{
	public final RejectDialogHolder dialog;
	public final FriendActionListener listener;

	public ProfileEditClickListener(RejectDialogHolder dialog, FriendActionListener listener)
	{
		this.dialog = dialog;
		this.listener = listener;
	}

	@Override
	public void onClick(View view)
	{
		// Dismissal comes first, so the dialog is already closed when onConfirm runs.
		dialog.dismiss();

		if (listener != null)
		{
			listener.onConfirm();
		}
	}
}
