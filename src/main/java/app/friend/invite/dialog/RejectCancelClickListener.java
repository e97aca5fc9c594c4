/*
 * Click handler for the cancel choice of a RejectDialogHolder dialog; dismissing it is its only
 * effect on a click.
 */
package app.friend.invite.dialog;

import android.view.View;

/**
 * Closes the dialog and clears the holder's reference without notifying anyone.
 */
public class RejectCancelClickListener implements View.OnClickListener
{
	public final RejectDialogHolder dialog;

	public RejectCancelClickListener(RejectDialogHolder dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view)
	{
		dialog.dismiss();
	}
}
