/*
 * Timer task that hands each tick to an ExpirationUpdater on MovingActivity's UI thread.
 */
package com.veldevo.welvorix.android.task.main.tab.others.account.moving;

import java.util.TimerTask;

public class ExpirationTask extends TimerTask {
    public final MovingActivity activity;
    public final long expireTime;

    public ExpirationTask(MovingActivity activity, long expireTime) {
        super();

        this.activity = activity;
        this.expireTime = expireTime;
    }

    @Override
    public void run() {
        // Timer runs tasks on its own thread, so view updates must be posted to the UI thread.
        this.activity.runOnUiThread(new ExpirationUpdater(this));
    }
}
