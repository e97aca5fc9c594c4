/*
 * Timer task that, once its delay ends, moves onto the activity's UI thread and runs
 * LoginActivity's SMS resend countdown again with the same text view and two buttons.
 */
package com.veldevo.welvorix.android.task.login;

import android.widget.Button;
import android.widget.TextView;

import java.util.TimerTask;

public class CountdownTask extends TimerTask {
    public final LoginActivity activity;
    public final TextView view;
    public final Button button;
    public final Button button1;

    public CountdownTask(LoginActivity activity, TextView view, Button button, Button button1) {
        this.activity = activity;
        this.view = view;
        this.button = button;
        this.button1 = button1;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new CountdownTaskRunnable(this));
    }
}
