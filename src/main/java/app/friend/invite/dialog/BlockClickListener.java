/*
 * Click handler that dismisses the holder's dialog and then, if a listener was given, calls
 * setBlocked for the stored user with false as the flag; with no listener it only closes the
 * dialog.
 */
package app.friend.invite.dialog;

import android.view.View;

import com.veldevo.welvorix.core.data.UserData;

public class BlockClickListener implements View.OnClickListener
{
	public final RejectDialogHolder dialog;
	public final FriendActionListener listener;
	public final UserData user;

	public BlockClickListener(RejectDialogHolder dialog,
	                          FriendActionListener listener, UserData user)
	{
		this.dialog = dialog;
		this.listener = listener;
		this.user = user;
	}

	@Override
	public void onClick(View view)
	{
		dialog.dismiss();

		if (listener != null)
		{
			listener.setBlocked(user, false);
		}
	}
}
