/*
 * Cancel handler that routes a cancelled dialog, such as one closed with the back key, through the
 * holder's dismiss so its stored reference is cleared.
 */
package app.friend.invite.dialog;

import android.content.DialogInterface;

public class DismissCancelListener implements DialogInterface.OnCancelListener
{
	public final RejectDialogHolder dialog;

	public DismissCancelListener(RejectDialogHolder dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		dialog.dismiss();
	}
}
