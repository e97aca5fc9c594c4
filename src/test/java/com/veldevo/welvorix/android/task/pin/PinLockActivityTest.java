/*
 * Stores the PIN 1357 through LoginLogic, then opens the PIN screen with the same extras the
 * splash screen passes when it starts from a push. The test types a wrong PIN, clears it, and
 * types the right one. The screen must start nothing after the wrong PIN, and after the right one
 * it must finish and pass every extra on to the main tabs unchanged. The @After step turns the
 * lock off again so that later tests start unlocked.
 */
package com.veldevo.welvorix.android.task.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import app.net.TestServer;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J06: the PIN gate lets the user on to the main tabs only once the stored PIN is typed. */
@RunWith(RobolectricTestRunner.class)
public class PinLockActivityTest {

    @After
    public void pinLockOff() {
        // The stored login data is loaded first so that saving the lock changes only the lock
        // settings.
        LoginLogic logic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        logic.load();
        logic.savePinLock(false, "");
    }

    @Test
    public void theStoredPinOpensTheMainTabs() throws Exception {
        TestServer.get();
        LoginLogic logic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        logic.load();
        logic.savePinLock(true, "1357");

        // as the splash screen starts it after the saved login, opened from a push of room 51
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinLockActivity.class)
                .putExtra("login_logic", 5).putExtra("start_check_logic", 6).putExtra("room_id", 51L).putExtra("from_gcm", true);
        PinLockActivity pin = Robolectric.buildActivity(PinLockActivity.class, intent).setup().get();

        // Grid position p holds the digit p+1 for positions 0 to 8, so positions 0, 2, 4 and 8
        // type 1, 3, 5 and 9.
        tap(pin, 0, 2, 4, 8);   // 1 3 5 9
        assertEquals("1359", ((TextView) pin.findViewById(R.id.pinLockInput)).getText().toString());
        // Four wrong digits must not open anything.
        assertNull(shadowOf(pin).getNextStartedActivity());
        // Position 11 is the clear key; the right PIN is then typed from an empty field.
        tap(pin, 11);           // C
        tap(pin, 0, 2, 4, 6);   // 1 3 5 7

        assertTrue(pin.isFinishing());
        Intent next = shadowOf(pin).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("login_logic", -1));
        assertEquals(6, next.getIntExtra("start_check_logic", -1));
        assertEquals(51L, next.getLongExtra("room_id", -1L));
        assertTrue(next.getBooleanExtra("from_gcm", false));
        // The default is true, so this passes only if from_share was passed on and set to false.
        assertFalse(next.getBooleanExtra("from_share", true));
    }

    /** Presses the keypad keys at these grid positions. */
    private static void tap(PinLockActivity pin, int... positions) {
        GridView grid = pin.findViewById(R.id.inputGridView);
        for (int position : positions) {
            pin.numpadAdapter.getView(position, null, grid).findViewById(R.id.inputButton).performClick();
            // The main looper is idled after each press so the work a key posts is done before the
            // next key.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
