/*
 * Hosts the information section: a menu list of legal and license entries, a view of fetched
 * terms-of-use and privacy text, and debug-only context actions. In this file every screen change
 * is posted to the UI thread as a ScreenUpdater, which records the current screen in the screen
 * field. goBack reads that field to either finish or return to MAIN. InformationLogic has this
 * activity as its listener from onCreate to onDestroy, and the back key and toolbar home both go
 * through its notifyListener instead of finishing directly. The errorDialog field keeps load
 * errors from stacking dialogs.
 */
package com.veldevo.welvorix.android.task.main.tab.others.information;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;


import app.db.SqliteWrapper;
import app.base.AppBaseActivity;
import app.help.info.InfoFirstButtonListener;
import app.help.info.InfoItem;
import app.help.info.InfoSecondButtonListener;
import app.callback.InfoSelectionListener;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.logic.InformationLogic;

import java.util.ArrayList;
import androidx.appcompat.app.AlertDialog;

public class InformationActivity extends AppBaseActivity implements InfoSelectionListener {

    public final InformationLogic logic;
    public InformationLogic.SCREEN screen;
    /**
     * Static and built once, so every instance shares it. The main list shows the entries in this
     * order, and the third entry pairs resource id 0 with SCREEN.NONE.
     */
    public static final ArrayList<InfoItem> menuItems;
    public AlertDialog errorDialog;

    static {
        menuItems = new ArrayList<InfoItem>() {
            {
                add(new InfoItem(R.string.information_terms_of_use, InformationLogic.SCREEN.TERMS_OF_USE_AND_PRIVACY_POLICY));
                add(new InfoItem(R.string.information_open_source_license, InformationLogic.SCREEN.OPEN_SOURCE_LICENSE));
                add(new InfoItem(0, InformationLogic.SCREEN.NONE));
            }
        };
    }

    /**
     * Starts on MAIN so screen is set before the first ScreenUpdater run assigns it again.
     */
    public InformationActivity() {
        screen = InformationLogic.SCREEN.MAIN;
        logic = new InformationLogic();
    }

    @Override
    public void setPrivacyPolicy(final String text) {
        final TextView textView = findViewById(R.id.textViewPrivacyPolicy);
        // Returns quietly when the current layout has no privacy-policy view, so text that arrives
        // while another screen is shown is dropped.
        if (textView == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty result counts as a failed load. The retry/cancel dialog is shown and
                // the loading bar stays visible.
                if (text.isEmpty()) {
                    showErrorDialog(InformationActivity.this);
                    return;
                }
                textView.setText(text);
                final ProgressBar progressBar = findViewById(R.id.loadingBar1);
                if (progressBar == null)
                    return;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same flow as setPrivacyPolicy, but it fills the terms-of-use view and hides loadingBar2 on
     * success.
     */
    @Override
    public void setTermsOfUse(final String text) {
        final TextView textView = findViewById(R.id.textViewTermsOfUse);
        if (textView == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (text.isEmpty()) {
                    showErrorDialog(InformationActivity.this);
                    return;
                }
                textView.setText(text);
                final ProgressBar progressBar = findViewById(R.id.loadingBar2);
                if (progressBar == null)
                    return;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of back is consumed here. Every other key and action goes on to the
        // framework.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    logic.notifyListener();
                    return true;
                default:
                    break;
            }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other groups are left to the framework. The two ids handled below are the
        // ones added in onCreateContextMenu.
        if (item.getGroupId() != Menu.NONE)
            return super.onContextItemSelected(item);
        switch (item.getItemId()) {
            case 0:
                SqliteWrapper.getInstance().deleteChatLogs(getApplicationContext(), -1, true);
                return true;
            case 1:
                // XOR with true flips the static flag, so each selection toggles it.
                RoomActivity.debugFlag ^= true;
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logic.setListener(this);
        // Builds the first screen through the same runnable that showScreen uses, which also sets
        // screen to MAIN.
        runOnUiThread(new ScreenUpdater(this, InformationLogic.SCREEN.MAIN));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The two actions are added only in DEBUG builds, so other builds show no such items.
        if (ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
            menu.add(Menu.NONE, 0, Menu.NONE, "Delete ChatLog");
            menu.add(Menu.NONE, 1, Menu.NONE, "Auto Post");
        }
    }

    @Override
    public void onDestroy() {
        // Clears the listener set in onCreate so the logic no longer points at this activity once
        // it is destroyed.
        logic.setListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            logic.notifyListener();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing and forgetting the dialog lets showErrorDialog build a fresh one after the
        // activity returns.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    @Override
    public void showScreen(InformationLogic.SCREEN screen) {
        // Callable from any thread, because the layout change is posted to the UI thread.
        runOnUiThread(new ScreenUpdater(this, screen));
    }

    @Override
    public void goBack() {
        // Ordinal 0 is the screen where back leaves the activity. Any other screen returns to MAIN
        // through the registered listener, and nothing happens once onDestroy has cleared it.
        if (screen.ordinal() == 0) {
            finish();
            return;
        }
        InfoSelectionListener listener = logic.listener;
        if (listener != null)
            listener.showScreen(InformationLogic.SCREEN.MAIN);
    }

    public static void showErrorDialog(final InformationActivity activity) {
        // Skips when a dialog is already showing or the activity is finishing, so repeated empty
        // results open at most one dialog. The retry and cancel handlers both receive the
        // activity.
        if (((activity.errorDialog != null) && activity.errorDialog.isShowing())
                || activity.isFinishing())
            return;
        activity.errorDialog = CommonVariable.getInstance().buildNormalDialog(
                activity,
                R.string.connection_error_dialog_title,
                R.string.login_get_legal_documents_error,
                R.string.decision_retry,
                new InfoFirstButtonListener(activity),
                R.string.decision_cancel,
                new InfoSecondButtonListener(activity), null);
        activity.errorDialog.show();
    }
}
