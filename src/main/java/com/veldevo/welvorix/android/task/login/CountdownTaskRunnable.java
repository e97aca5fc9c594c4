/*
 * UI-thread half of CountdownTask: it passes the task's stored activity, view and buttons to
 * LoginActivity.bindCountdownView, which redraws the countdown and may schedule the next tick.
 */
package com.veldevo.welvorix.android.task.login;

public class CountdownTaskRunnable implements Runnable {
    public final CountdownTask countdownTask;

    public CountdownTaskRunnable(CountdownTask countdownTask) {
        this.countdownTask = countdownTask;
    }

    @Override
    public void run() {
        LoginActivity.bindCountdownView(countdownTask.activity, countdownTask.view, countdownTask.button, countdownTask.button1);
    }
}
