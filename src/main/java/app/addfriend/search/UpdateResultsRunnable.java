/*
 * A Runnable that shows found users in the keyword page's list by giving the list a new
 * FriendListAdapter, which replaces any earlier results.
 */
package app.addfriend.search;

import android.widget.ListView;

import app.ui.maintab.list.FriendListAdapter;

import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;

/**
 * Shows the users a keyword search found in the keyword page's list.
 */
public class UpdateResultsRunnable implements Runnable {
    public final AddFriendKeywordFragment fragment;
    public final ArrayList<UserData> users;

    public UpdateResultsRunnable(AddFriendKeywordFragment fragment, ArrayList<UserData> users) {
        this.fragment = fragment;
        this.users = users;
    }

    @Override
    public void run() {
        // The page's view may be gone by the time the post runs.
        ListView listView = fragment.listView;
        if (listView != null) {
            // The adapter is built from the list's own context, resource 0 and the users given to
            // this runnable.
            listView.setAdapter(new FriendListAdapter(listView.getContext(), 0, users));
        }
    }
}
