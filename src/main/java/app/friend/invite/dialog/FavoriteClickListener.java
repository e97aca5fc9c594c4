/*
 * Click handler that flips a friend's favorite flag in the friend database and then swaps the
 * image on the favorite button.
 */
package app.friend.invite.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;

import net.sqlcipher.database.SQLiteDatabase;

public class FavoriteClickListener implements View.OnClickListener
{
	public final SqliteWrapper friendDb;
	public final Activity activity;
	public final UserData user;
	public final ImageButton favoriteButton;
	public final Drawable notFavoriteIcon;
	public final Drawable favoriteIcon;

	public FavoriteClickListener(RejectDialogHolder dialog, SqliteWrapper friendDb,
	                             Activity activity, UserData user, ImageButton favoriteButton,
	                      Drawable notFavoriteIcon, Drawable favoriteIcon)
	{
		this.friendDb = friendDb;
		this.activity = activity;
		this.user = user;
		this.favoriteButton = favoriteButton;
		this.notFavoriteIcon = notFavoriteIcon;
		this.favoriteIcon = favoriteIcon;
	}

	@Override
	public void onClick(View view)
	{
		// The flag read here decides both the value written below and which icon the button gets.
		boolean favorite = friendDb.isFriendFavorite(activity, user.getId());
		long id = user.getId();
		// Store the inverted flag for this friend of the current user
		int newFavorite = favorite ? 0 : 1;
		// With no writable database the update is skipped, but the button icon below is still
		// changed.
		SQLiteDatabase database = friendDb.openWritableDatabase(activity);
		if (database != null)
		{
			// Only the row with this friend's id, relation 0 and the current main user's id in
			// as_whom is changed, so rows that other owners keep for the same friend stay as they
			// are.
			friendDb.execSql(database, "UPDATE friend_table SET favorite = " + newFavorite
					+ " WHERE (user_id = " + id + " AND relation = 0 AND as_whom = "
					+ MainUserData.getInstance().userId + ");");
		}
		favoriteButton.setImageDrawable(favorite ? favoriteIcon : notFavoriteIcon);
	}
}
