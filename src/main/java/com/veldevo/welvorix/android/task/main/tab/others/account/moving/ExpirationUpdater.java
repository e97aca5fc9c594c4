/*
 * One-second countdown tick that ends the moving session at expiry or shows the time left as
 * minutes and seconds.
 */
package com.veldevo.welvorix.android.task.main.tab.others.account.moving;

import com.veldevo.welvorix.android.R;

public class ExpirationUpdater implements Runnable {
    public final ExpirationTask task;

    public ExpirationUpdater(ExpirationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        long expireTime = task.expireTime;
        long elapsed = this.task.activity.elapsedMillis;
        // Checks the count before this tick's increment, so the tick that first finds elapsed past
        // expireTime cancels the timer and unchecks the switch.
        if((expireTime - elapsed) < 0) {
            // expired
            this.task.activity.expirationTimer.cancel();
            this.task.activity.segmentedControl.setChecked(false);

            return;
        }

        // Example: with expireTime 65000 and elapsed 0, elapsed becomes 1000 and remaining is 64,
        // shown as 1 minute 4 seconds.
        this.task.activity.elapsedMillis = elapsed + 1000;

        // remaining time in seconds
        long remaining = (expireTime - this.task.activity.elapsedMillis) / 1000;


        // A positive expireTime is required, and a negative remaining count is never shown.
        if(expireTime > 0 && remaining >= 0) {
            this.task.activity.expirationView.setText(this.task.activity.getString(R.string.moving_id_expiration, remaining / 60, remaining % 60));
        }
    }
}
