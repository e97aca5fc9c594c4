/*
 * Cancel handler that first tells the FileListener the request was cancelled, when one was given,
 * and then dismisses the holder's dialog, clearing its reference.
 */
package app.friend.invite.dialog;

import android.content.DialogInterface;

public class RequestCancelListener implements DialogInterface.OnCancelListener
{
	public final RejectDialogHolder dialog;
	public final FileListener callback;

	public RequestCancelListener(RejectDialogHolder dialog, FileListener callback)
	{
		this.dialog = dialog;
		this.callback = callback;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		if (callback != null)
		{
			callback.onRequestCanceled();
		}

		dialog.dismiss();
	}
}
