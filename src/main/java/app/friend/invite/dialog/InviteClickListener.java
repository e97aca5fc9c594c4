/*
 * Click handler that asks InviteManager for a friend invite URL and closes the holder's dialog
 * once a result arrives. The holder's busy flag stops a second click from starting another
 * request. Results come back through the RequestCallback given to setView, and each path that
 * touches the dialog or the FileListener moves that work onto the UI thread with runOnUiThread. On
 * success the URL is stored in the database and a share message goes to the callback with the
 * friend list.
 */
package app.friend.invite.dialog;

import android.app.Activity;
import android.view.View;

import app.callback.RequestCallback;
import app.db.SqliteWrapper;
import app.welvorix.callback.InviteManager;

import com.veldevo.welvorix.android.R;

import java.util.ArrayList;

public class InviteClickListener implements View.OnClickListener
{
	public final RejectDialogHolder dialog;
	public final Activity activity;
	public final FileListener callback;
	public final ArrayList friends;

	public InviteClickListener(RejectDialogHolder dialog, Activity activity,
	                FileListener callback, ArrayList friends)
	{
		this.dialog = dialog;
		this.activity = activity;
		this.callback = callback;
		this.friends = friends;
	}

	@Override
	public void onClick(View view)
	{
		// Nothing in this class clears busy, so after the first click every later click on this
		// holder returns here.
		if (dialog.busy)
		{
			return;
		}

		dialog.busy = true;

		InviteManager manager = new InviteManager();
		manager.setView(new RequestCallback()
		{
			@Override
			public void close()
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.dismiss();
					}
				});
			}

			@Override
			public void showConnectionError()
			{
				// Nothing is shown once the activity is finishing, so no dialog is opened on a
				// closing window.
				if (activity.isFinishing())
				{
					return;
				}

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.dismiss();

						if (callback != null)
						{
							callback.showConnectErrorDialog();
						}
					}
				});
			}

			@Override
			public void shareInviteUrl(final String url)
			{
				if (activity.isFinishing())
				{
					return;
				}

				// The URL is saved before the message is built, so getInviteUrl can return
				// it on a later request.
				SqliteWrapper.getInstance().saveInviteUrl(activity, url);
				// The message is the invite header string, a newline, then the URL.
				final String message = activity.getString(R.string.invite_url_header)
						+ "\n" + url;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.dismiss();

						if (callback != null)
						{
							callback.showFriendInviteDialog(friends, message);
						}
					}
				});
			}

			@Override
			public String getInviteUrl()
			{
				return SqliteWrapper.getInstance().getInviteUrl(activity);
			}
		});
		manager.sendInvite();
	}
}
