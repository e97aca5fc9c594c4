/*
 * Click handler that closes the current dialog and opens the reject confirmation for the same user
 * through RejectDialogHolder.showRejectDialog.
 */
package app.friend.invite.dialog;

import android.app.Activity;
import android.view.View;

import com.veldevo.welvorix.core.data.UserData;

public class RejectClickListener implements View.OnClickListener
{
	public final RejectDialogHolder dialog;
	public final Activity activity;
	public final UserData user;
	public final FriendActionListener listener;

	public RejectClickListener(RejectDialogHolder dialog,
	                           Activity activity, UserData user, FriendActionListener listener)
	{
		this.dialog = dialog;
		this.activity = activity;
		this.user = user;
		this.listener = listener;
	}

	@Override
	public void onClick(View view)
	{
		// Dismissing first sets the holder's dialog to null; without it showRejectDialog would see
		// a dialog still held and show nothing.
		dialog.dismiss();
		
		RejectDialogHolder.showRejectDialog(dialog, activity, user, listener);
	}
}
