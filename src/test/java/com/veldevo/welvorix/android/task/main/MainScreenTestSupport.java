/*
 * Starts the app through its splash screen for an account that has logged in on this device
 * before, then keeps a stack of the screens opened from the main screen. The screens move through
 * their lifecycle as Android would move them. launch prepares local login data and the matching
 * server record, runs the splash screen until it finishes, and returns the intent it started for
 * the main screen. start, next and fromOthersTab push screens onto the shared opened list through
 * open. finishTop pops one screen and close pops all of them, so close must run before the next
 * test reuses the app.
 */
package com.veldevo.welvorix.android.task.main;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.idle;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import app.net.TestServer;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import appserver.ServerData;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.splash.SplashActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app started by the launcher for a user who logged in before, and the screens opened from the
 * main screen by taps; close() lets them go before the next test.
 */
public final class MainScreenTestSupport {
    /**
     * Controllers in the order their screens were opened, bottom first. Only the last one is
     * resumed; open has paused and stopped every one below it.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** The main screen the splash screen opens for this account (logged in on this device before). */
    public MainTabActivity start(String loginId, long userId) throws Exception {
        // There is no screen below the first one, so from is null and open pauses and stops
        // nothing.
        return open(null, MainTabActivity.class, launch(loginId, userId, null));
    }

    /**
     * The app started (by the launcher, or with a notification's extras) for a user who logged in on
     * this device before: the splash screen checks in with the server; returns its intent for the
     * main screen.
     */
    public static Intent launch(String loginId, long userId, Intent extras) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        login(userId);
        // Loading first means login info and user info are created only when this process has none
        // yet. A second launch for the same account therefore keeps the device uuid from the
        // first.
        LoginLogic loginLogic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        loginLogic.load();
        if (!loginLogic.hasLoginInfo()) {
            loginLogic.createLoginInfo();
        }
        if (!loginLogic.hasUserInfo()) {
            loginLogic.createUserInfo();
            loginLogic.saveUserInfo();
        }
        // the app keeps a numeric password, and this device was the last one to log in
        ServerData.User user = server().data.users.get(userId);
        user.password = TestServer.md5("12345678");
        user.uuid = loginLogic.getLoginInfo().getUuid();
        loginLogic.saveLoginCredentials(loginId, "", "12345678", userId);
        // commit writes synchronously, so the token is stored before the splash screen is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fcm_token", "token-" + loginId).commit();
        // These grants are given up front, so checks for storage and contacts permissions succeed
        // during the splash screen and the main screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // With null extras the splash screen gets a plain launch intent; a notification's intent
        // passes its room extras through.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, extras).setup().get();
        // The splash screen finishes once it has handed over, so every intent it started is queued
        // by then.
        await(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash screen may start other activities before the main screen. Each
        // getNextStartedActivity consumes one queued intent until the main screen's intent comes
        // up.
        while (!MainTabActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    /** Taps the others tab's grid cell that leads to the screen, and opens the screen it starts. */
    public <T extends Activity> T fromOthersTab(MainTabActivity main, Class<T> screen) {
        // The fourth tab fragment is the others tab, whose grid holds the option cells.
        GridView grid = main.tabAdapter.fragments[3].getView().findViewById(R.id.optionGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each click's started intent is consumed straight away, so the next
            // getNextStartedActivity returns only the intent started by the next cell.
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            Intent started = shadowOf(main).getNextStartedActivity();
            if (screen.getName().equals(started.getComponent().getClassName())) {
                return open(main, screen, started);
            }
        }
        // No cell started the requested class.
        throw new AssertionError("no cell leads to " + screen.getSimpleName());
    }

    /** The row at the position of a list, scrolled into view as a finger would scroll it. */
    public static View row(ListView list, int position) {
        list.setSelection(position);
        // Idling the main looper for a short time lets the scroll and its layout pass run before
        // the children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Child views are indexed from the first visible row. For example, position 12 with row 10
        // on top is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The next screen the activity started, which must be the given one, opened. */
    public <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // Fails the test if the activity started some other screen.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return open(from, screen, started);
    }

    /** Opens the screen over from (null for the first one), which pauses, then stops once it is covered. */
    private <T extends Activity> T open(Activity from, Class<T> screen, Intent intent) {
        ActivityController<? extends Activity> below = null;
        // Only the controller holding from is paused; every other screen is already stopped.
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() == from) {
                below = c.pause();
            }
        }
        // setup creates, starts and resumes the new screen, and window focus is given to it before
        // the covered screen is stopped. This is the order Android uses when one activity covers
        // another.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
        opened.add(controller);
        if (below != null) {
            below.stop();
        }
        // Runs the work the new screen posted while it started.
        idle();
        return controller.get();
    }

    /** The top screen, which has finished, goes; the one below comes back (restarted and resumed). */
    public void finishTop() {
        // The caller has already finished the top screen's activity; this only plays out its
        // lifecycle.
        ActivityController<? extends Activity> top = opened.remove(opened.size() - 1);
        top.pause();
        if (!opened.isEmpty()) {
            // The screen below is restarted and resumed between the top screen's pause and its
            // stop, as Android orders it. When the stack becomes empty, nothing comes back.
            opened.get(opened.size() - 1).restart().resume().windowFocusChanged(true);
        }
        top.stop().destroy();
        idle();
    }

    /** Every screen opened here goes, the top one first (the ones below are stopped already). */
    public void close() {
        // The loop walks from the top down. Only the top screen is still resumed, so only it needs
        // pause and stop before destroy.
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = opened.get(i);
            if (i == opened.size() - 1) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        // Emptying the list lets the same instance be used again from an empty stack.
        opened.clear();
    }
}
