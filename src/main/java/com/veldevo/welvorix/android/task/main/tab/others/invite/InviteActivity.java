/*
 * Shows an invite screen whose button asks InviteManager to send an invite. The activity is that
 * manager's view callback from onCreate to onDestroy. Results come back through the
 * RequestCallback methods: shareInviteUrl stores the URL and opens the system share sheet,
 * showConnectionError shows one confirm dialog at a time, and close finishes the activity. The
 * back key and toolbar home close only through the manager's current view, so once onDestroy
 * clears it they are consumed without effect.
 */
package com.veldevo.welvorix.android.task.main.tab.others.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;


import app.db.SqliteWrapper;
import app.base.AppBaseActivity;
import app.callback.RequestCallback;
import app.storage.Log;
import app.welvorix.callback.InviteManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import androidx.appcompat.app.AlertDialog;

public class InviteActivity extends AppBaseActivity implements RequestCallback {

    /**
     * Its view field points at this activity only between setView(this) and setView(null).
     */
    public final InviteManager presenter;
    public AlertDialog errorDialog;

    public InviteActivity() {
        presenter = new InviteManager();
        errorDialog = null;
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void showConnectionError() {
        // Dialog work is posted to the UI thread. It is skipped while the activity is finishing or
        // while a dialog is already held.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                if (errorDialog != null)
                    return;
                errorDialog = CommonVariable.getInstance().showConfirmDialog(InviteActivity.this, R.string.connection_error_dialog_title, R.string.connection_error_dialog_message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the field on confirm lets the next connection error show a new
                        // dialog.
                        errorDialog = null;
                    }
                });
                errorDialog.show();
            }
        });
    }

    @Override
    public void shareInviteUrl(final String url) {
        // Saved on the calling thread before the share UI is posted, so the URL is stored even if
        // sharing then fails.
        SqliteWrapper.getInstance().saveInviteUrl(this.getApplicationContext(), url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message is the localized header, one space, then the URL.
                String msg = getString(R.string.invite_url_header) + " " + url;
                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    InviteActivity.this.startActivity(shareIntent);
                } catch (Exception e) {
                    if (Log.isEnabled())
                        e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    // Closes through the manager's view. When that view is null the key is still
                    // consumed, so back does nothing.
                    RequestCallback view = presenter.view;
                    if (view != null)
                        view.close();
                    return true;
                }
                default:
                    break;
            }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public String getInviteUrl() {
        // Reads back the URL last stored by shareInviteUrl.
        return SqliteWrapper.getInstance().getInviteUrl(this.getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        setupToolbarWithNavigation(getString(R.string.invite_title));

        final Button inviteButton = findViewById(R.id.inviteButton);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.sendInvite();
            }
        });
        presenter.setView(this);
    }

    @Override
    public void onDestroy() {
        presenter.setView(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            RequestCallback view = presenter.view;
            if (view != null)
                view.close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the dialog on pause lets showConnectionError show a fresh one after resume.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }
}
