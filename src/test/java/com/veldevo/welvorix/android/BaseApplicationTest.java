/*
 * Checks that the running application is the BaseApplication singleton and that its word-group
 * table is filled. It then drives a PIN lock screen through stop and start, watching the app
 * status, the server-list executor and the version-check flag change. The PIN lock is turned on
 * before the screen is built so that the screen stays on the PIN gate. The @After method turns the
 * lock off again, so later tests in the same sandbox do not open behind it.
 */
package com.veldevo.welvorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import app.welvorix.callback.ServerListManager;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import crypto.text.TextUtils2;

import com.veldevo.welvorix.android.task.pin.PinLockActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J01: the process start sets the app up (emoji table included) and the app follows whether one of
 * its screens is in front: in the background the server-list polling stops, back in front it
 * starts again and the version is checked anew.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    /**
     * Runs after every test, whether it passed or failed; load is called before savePinLock, in
     * the same order the test itself uses.
     */
    @After
    public void pinLockOff() {
        LoginLogic logic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        logic.load();
        logic.savePinLock(false, "");
    }

    @Test
    public void theAppFollowsItsScreensToTheBackgroundAndBack() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertSame(app, BaseApplication.instance);
        assertNotNull(TextUtils2.wordGroups);
        // The table must hold one group for each entry of the cached list; an empty or partly
        // built table fails here.
        assertEquals(TextUtils2.cachedList.size(), TextUtils2.wordGroups.size());

        // a screen of the app: the PIN gate, which stays while it waits for the PIN
        LoginLogic logic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        logic.load();
        logic.savePinLock(true, "2468");
        ActivityController<PinLockActivity> screen = Robolectric.buildActivity(PinLockActivity.class,
                new Intent(app, PinLockActivity.class)).setup();
        assertEquals(BaseApplication.AppStatus.RETURNED_TO_FOREGROUND, app.appStatus);

        // Stopping the only started screen sends the app to the background, and the polling
        // executor is expected to be gone (null).
        screen.pause().stop();
        assertEquals(BaseApplication.AppStatus.BACKGROUND, app.appStatus);
        assertNull(ServerListManager.getInstance().executor);

        // Set to true beforehand, so the false read afterwards shows that the return to the front
        // reset it, not that it was never set.
        LoginLogic.versionChecked = true;
        screen.start();
        assertEquals(BaseApplication.AppStatus.RETURNED_TO_FOREGROUND, app.appStatus);
        // previousStatus keeps the status from before the change, so it records the background
        // this return came from.
        assertEquals(BaseApplication.AppStatus.BACKGROUND, app.previousStatus);
        assertNotNull(ServerListManager.getInstance().executor);
        assertFalse(LoginLogic.versionChecked);
    }
}
