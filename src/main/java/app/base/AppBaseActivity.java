/*
 * Base activity that, on each resume, refreshes the shared user locale and common handler,
 * reconnects, and may put up the PIN lock screen. The lock is shown only when the muted flag in
 * MainUserData is set and the application reports it has just come back to the foreground from the
 * background. Resumes caused by an activity result, and resumes of PinLockActivity itself, skip
 * the check so the lock cannot open on top of itself.
 */
package app.base;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import app.storage.Log;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.pin.PinLockActivity;
import com.veldevo.welvorix.core.MainUserData;

import java.util.Locale;

public class AppBaseActivity extends com.veldevo.welvorix.android.AllBaseActivity {

    /**
     * Set by onActivityResult, which Android calls before onResume, so the next onResume knows it
     * is returning from a child activity and skips the lock check; onResume then clears it.
     */
    public boolean resultPending = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultPending = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        final Locale locale = Locale.getDefault();
        MainUserData.getInstance().locale = MainUserData.Locale.codeOf(locale.toString());
        // A new Handler bound to this thread's looper replaces the shared one on every resume.
        CommonVariable.getInstance().handler = new Handler();
        connect(LC_CONNECT_TYPE.NORMAL);

        if (resultPending || this instanceof PinLockActivity) {
            resultPending = false;
            return;
        }
        if (MainUserData.getInstance().muted) {
            final Application application = this.getApplication();
            if (application != null && application instanceof BaseApplication) {
                // Both statuses must match, previousStatus BACKGROUND and appStatus
                // RETURNED_TO_FOREGROUND; any other pair leaves the activity unlocked.
                final boolean fromBackground = ((BaseApplication) application).appStatus == BaseApplication.AppStatus.RETURNED_TO_FOREGROUND
                        && ((BaseApplication) application).previousStatus == BaseApplication.AppStatus.BACKGROUND;
                if (fromBackground) {
                    final Intent intent = new Intent(this, PinLockActivity.class);
                    // Marks the launch as coming from this return-to-foreground path.
                    intent.putExtra("from_back", true);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Log.isEnabled()) Log.warn("BaseActivity", "onStop");
    }
}
