/*
 * Starts LoginActivity with the welcome screen's loginLogic registered in LogicManager and passes
 * the value returned by registration as the "login_logic" extra. It then finishes the welcome
 * activity, which removes it from the back stack.
 */
package app.splash.startup;

import android.content.Intent;

import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.android.task.splash.WelcomeActivity;

public class WelcomeToLoginRunnable implements Runnable {

    public final WelcomeActivity activity;

    public WelcomeToLoginRunnable(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        intent.putExtra("login_logic", LogicManager.instance.registerLogic(activity.loginLogic));
        activity.startActivity(intent);
        activity.finish();
    }

}
