/*
 * Holds at most one AlertDialog for the listeners in this package, plus a busy flag, and builds
 * the reject confirmation wired with AcceptClickListener, RejectCancelClickListener and
 * DismissCancelListener.
 */
package app.friend.invite.dialog;

import android.app.Activity;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.UserData;
import androidx.appcompat.app.AlertDialog;

public class RejectDialogHolder
{
	public AlertDialog dialog = null;
	public boolean busy = false;

	public static void showRejectDialog(RejectDialogHolder dialog,
	                                    Activity activity, UserData user,
	                                    FriendActionListener listener)
	{
		// A dialog is built only while the activity is not finishing and the holder has none, so
		// repeated calls cannot stack two dialogs.
		if (!activity.isFinishing()
				&& dialog.dialog == null)
		{
			dialog.dialog = CommonVariable.getInstance().showStringDialog(activity, R.string.friend_reject_title,
					activity.getString(R.string.friend_reject_message, user.getName()),
					new AcceptClickListener(dialog, listener, user),
					new RejectCancelClickListener(dialog),
					new DismissCancelListener(dialog));
			dialog.dialog.show();
		}
	}

	public void dismiss()
	{
		if (dialog != null
				&& dialog.isShowing())
		{
			dialog.dismiss();
		}

		// The reference is cleared even when the dialog was already hidden, which lets
		// showRejectDialog open a fresh one.
		dialog = null;
	}
}
