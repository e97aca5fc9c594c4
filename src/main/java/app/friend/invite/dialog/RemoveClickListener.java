/*
 * Click handler that dismisses the holder's dialog and then, if a listener was given, passes the
 * stored user to onRemove; with a null listener the click only closes the dialog.
 */
package app.friend.invite.dialog;

import android.view.View;

import com.veldevo.welvorix.core.data.UserData;

public class RemoveClickListener implements View.OnClickListener
{
	public final RejectDialogHolder dialog;
	public final FriendActionListener listener;
	public final UserData user;

	public RemoveClickListener(RejectDialogHolder dialog,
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
			listener.onRemove(user);
		}
	}
}
