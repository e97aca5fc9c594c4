/*
 * Runnable that finishes the given CallActivity when run, so closing it can be scheduled on a
 * Handler.
 */
package call.control;

import com.veldevo.welvorix.android.task.call.CallActivity;

public class FinishActivityRunnable implements Runnable {
    public final CallActivity activity;

    public FinishActivityRunnable(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
