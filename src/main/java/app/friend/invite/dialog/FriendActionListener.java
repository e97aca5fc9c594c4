package app.friend.invite.dialog;

import com.veldevo.welvorix.core.data.UserData;

/**
 * Actions a friend dialog can hand back to its owner.
 */
public interface FriendActionListener
{
	void onIgnore(UserData user);
	void onAccept(UserData user);
	void onChat(UserData user);
	void onReport(UserData user);
	void onRemove(UserData user);
	void setBlocked(UserData user, boolean b);
	void onDetail(UserData user);
	void onRefresh();
	void onConfirm();
	void onCanceled();
}
