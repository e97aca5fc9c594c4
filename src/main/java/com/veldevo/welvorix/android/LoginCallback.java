/*
 * Listener for the version check started by AllBaseActivity.connect. It sends each outcome to the
 * UI thread of the activity that started the check. Maintenance, forced update and auth failure
 * reuse that activity's dialogs, while a normal finish calls connectWelvorix with the connect type
 * fixed at construction.
 */
package com.veldevo.welvorix.android;

import app.model.VersionCheckListener;

public class LoginCallback implements VersionCheckListener {

    private final AllBaseActivity activity;
    /**
     * Chooses whether onFinish does a plain connect or a close-and-reopen.
     */
    private final AllBaseActivity.LC_CONNECT_TYPE type;

    LoginCallback(AllBaseActivity activity, AllBaseActivity.LC_CONNECT_TYPE type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onMaintenance() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showMaintenanceDialog();
            }
        });
    }

    @Override
    public void onForceUpdate(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showForceUpdateDialog(url);
            }
        });
    }

    /**
     * Unlike AllBaseActivity.onFinish, which does nothing, this is where the link connection
     * actually starts.
     */
    @Override
    public void onFinish() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AllBaseActivity.connectWelvorix(activity, type);
            }
        });
    }

    @Override
    public void onAuthFailed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showAuthDialog();
            }
        });
    }
}
