/*
 * Opens the welcome tutorial with a LoginLogic registered in LogicManager and taps through it,
 * checking each scene's title before the tap. After the fifth tap the screen must finish and start
 * LoginActivity, passing the same logic object on by its registry id. Every step waits for the
 * screen's fade animations so that the title read is the new one.
 */
package com.veldevo.welvorix.android.task.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.net.TestServer;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J07: the welcome tutorial shows its five scenes, one per tap, then hands its login logic over to
 * the login screens.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // the app's requests at start go to the server replacement on this machine
        TestServer.get();
    }

    @Test
    public void fiveScenesThenTheLoginScreens() {
        LoginLogic logic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra("login_logic", LogicManager.instance.registerLogic(logic));
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        // The first scene's fade must end before its title is read.
        settle();

        int[] titles = {R.string.tutorial_fragment_welcome_welcome_title, R.string.tutorial_fragment_welcome_privacy_title,
                R.string.tutorial_fragment_welcome_no_cloud_title, R.string.tutorial_fragment_welcome_high_speed_title,
                R.string.tutorial_fragment_welcome_group_title};
        for (int title : titles) {
            assertEquals(activity.getString(title), activity.titleView.getText().toString());
            // Each tap on the base view moves to the next scene, and the tap on the last scene
            // leaves the tutorial.
            activity.baseView.performClick();
            settle();
        }

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // assertSame checks that the login screen gets the very same logic object through the id
        // the welcome screen passed on.
        assertSame(logic, LogicManager.instance.getLogic(next.getIntExtra("login_logic", -1)));
    }

    /** Lets the 300 ms fades run to their end. */
    private static void settle() {
        // 700 ms covers more than two 300 ms fades, with margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }
}
