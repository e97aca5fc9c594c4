/*
 * Lists the users blocked on this device and lets each one be unblocked on the server. onRefresh
 * reads the blocked ids from SqliteWrapper and, if there are any, fetches their profiles in one
 * request whose handler fills the shared UserListHolder; showUsers then rebuilds the list. A click
 * asks for confirmation, unblock sends the request, and onUnblock, onUnblockFailed or
 * onUnblockError follow. A single dialog field makes sure only one dialog is open at a time.
 */
package com.veldevo.welvorix.android.task.main.tab.friends.unblock;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import app.base.AppBaseActivity;
import app.callback.UnblockListener;
import app.db.SqliteWrapper;
import app.friends.unblock.UnblockUserAdapter;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.welvorix.callback.UnblockUserCallback;
import app.welvorix.callback.UnblockUserListHandler;
import app.welvorix.callback.UserListHolder;
import crypto.text.TextUtils2;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

/**
 * The users I have blocked, each with a button to unblock them. The ids come from the local
 * store, the profiles from the server.
 */
public class UnblockUserActivity extends AppBaseActivity implements UnblockListener {
    /**
     * Shared with the request handlers and the adapter; its users list is what the screen shows.
     */
    public final UserListHolder holder = new UserListHolder();
    /**
     * Replaced with a new adapter on every showUsers.
     */
    public UnblockUserAdapter adapter = null;
    /**
     * Non-null while a dialog is open, which blocks new ones; the dialog's buttons and onPause
     * clear it.
     */
    public AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unblock_user);
        setupToolbarWithNavigation(getString(R.string.unblock_user_title));

        // The listener is set before refresh so the holder's callbacks reach this activity.
        holder.setListener(this);
        holder.refresh();
    }

    @Override
    public void onDestroy() {
        // Cleared so the holder no longer refers to a destroyed activity.
        holder.setListener(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Loads the list again: the blocked ids stored here, then their profiles from the server. */
    @Override
    public void onRefresh() {
        // Cleared first so a reload does not append to the old rows.
        holder.users.clear();
        ArrayList<Long> ids = SqliteWrapper.getInstance().getBlockedUserIds(getApplicationContext());
        // With no blocked ids no request is sent; the empty list shows the empty view.
        if (ids.isEmpty()) {
            showUsers(holder.users);
            return;
        }
        PostRequest request = RequestFactory.createPostRequest(new UnblockUserListHandler(holder));
        JSONObject object = new JSONObject();
        try {
            // The ids are comma-joined, e.g. [12, 34] is sent as "12,34".
            object.put("user_id", TextUtils2.join(",", ids));
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.userInfo, object.toString());
    }

    @Override
    public void showUsers(final ArrayList<UserData> users) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                ListView listView = findViewById(R.id.unblockUserList);
                // The adapter gets a copy, so later edits to holder.users reach the screen only
                // through the next showUsers.
                adapter = new UnblockUserAdapter(UnblockUserActivity.this, 0, new ArrayList<UserData>(users), holder);
                listView.setAdapter(adapter);
                // The empty view is shown only when there are no users.
                findViewById(R.id.unblockUserEmpty).setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Asks before the unblock is sent. */
    @Override
    public void onUnblockClicked(final UserData user) {
        // A second tap while the dialog is open is ignored.
        if (isFinishing() || dialog != null) return;
        dialog = CommonVariable.getInstance().buildTitleStringDialog(this, user.getName(), R.string.unblock_user_confirm_message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before unblock so a failure dialog from that request is not blocked.
                dialog = null;
                unblock(user);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = null;
            }
        }, null);
        dialog.show();
    }

    public void unblock(UserData user) {
        PostRequest request = RequestFactory.createPostRequest(new UnblockUserCallback(holder, user));
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", MainUserData.getInstance().userId);
            object.put("target_id", user.getId());
            // block false makes this the unblock form of the block endpoint.
            object.put("block", false);
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.BLOCK_USER, object.toString());
    }

    /** The server has unblocked the user: the local flag follows and the row goes. */
    @Override
    public void onUnblock(final UserData user) {
        // The local flag is cleared so this id is not listed on the next refresh.
        SqliteWrapper.getInstance().setBlockFlag(getApplicationContext(), user.getId(), false);
        // remove drops the first entry that UserData.equals matches with user.
        holder.users.remove(user);
        // The list is redrawn shorter; after the last unblock the empty view appears.
        showUsers(holder.users);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.unblock_user_done, user.getName()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onUnblockFailed() {
        // The server answered but did not unblock.
        showError(R.string.unblock_user_failed_title, R.string.unblock_user_failed_message);
    }

    @Override
    public void onUnblockError() {
        // The request itself failed, so the connection error text is used.
        showError(R.string.connection_error_dialog_title, R.string.connection_error_dialog_message);
    }

    public void showError(final int titleId, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same guard as onUnblockClicked: only one dialog at a time.
                if (isFinishing() || dialog != null) return;
                dialog = CommonVariable.getInstance().showConfirmDialog(UnblockUserActivity.this, titleId, messageId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirm button frees the field so the next dialog can show.
                        dialog = null;
                    }
                });
                dialog.show();
            }
        });
    }
}
