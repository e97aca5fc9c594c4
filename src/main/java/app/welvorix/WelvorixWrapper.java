package app.welvorix;

import app.util.AppUtils;
import app.melvovia.ScheduledPoolExecutor;
import app.storage.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Owns one native Welvorix instance and the scheduler that drives its periodic tasks. It can be
 * torn down only once, by either stop or resetAndAwait.
 */
public class WelvorixWrapper {

    /**
     * Scheduler for a Welvorix.
     */
    public final TaskScheduler scheduler;

    /**
     * The internal ID of Welvorix.
     */
    public final long welvorixId;

    /**
     * A lock for this.
     */
    public final Object lock;

    /**
     * Guarded by lock. Once set, the teardown methods return immediately.
     */
    public boolean released;

    public WelvorixWrapper(long welvorixId, PollingTask net, TimeoutTask call, PollingCallTask hero) {
        this.lock = new Object();
        this.released = false;
        this.welvorixId = welvorixId;
        // The scheduler is created with one core thread. The three tasks below start at once and
        // repeat every 1500 ms.
        scheduler = AppUtils.executorFactory.createScheduledExecutorService(1);
        ((ScheduledPoolExecutor) scheduler).scheduleAtFixedRate(net, 0, 1500);
        ((ScheduledPoolExecutor) scheduler).scheduleAtFixedRate(call, 0, 1500);
        ((ScheduledPoolExecutor) scheduler).scheduleAtFixedRate(hero, 0, 1500);
    }

    /**
     * Resets and releases the underlying native resources.
     * After this method is called, this object should be discarded
     * and should not be used anymore.
     */
    public void resetAndAwait() {
        synchronized (lock) {
            // Only the first caller, of either this method or stop, gets past this check. The flag
            // is set under the lock, so two concurrent calls cannot both tear down.
            if (released) {
                if (Log.isEnabled()) {
                    Log.debug("Welvorix", "resetAndAwait: Welvorix is already called release.");
                }
                return;
            }
            released = true;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.welvorixNative.runResetWelvorix(welvorixId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ((ScheduledPoolExecutor) scheduler).execute(r);

        // The wait is bounded at 10, which the log messages treat as seconds. On timeout, the
        // reset is repeated directly on this thread.
        if (!((ScheduledPoolExecutor) scheduler).awaitTermination(10)) {
            if (Log.isEnabled()) {
                Log.debug("Welvorix", "scheduler did not terminate in 10 seconds! force resetting welvorix");
            }
            if (Log.listener != null) FirebaseCrashlytics.getInstance().log("WelvorixWrapper.resetAndAwait: scheduler did not terminate in 10 seconds! force resetting welvorix.");
            try {
                AppUtils.welvorixNative.runResetWelvorix(welvorixId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every path that got past the released check, and always after the reset
        // attempts.
        AppUtils.welvorixNative.releaseWelvorix(welvorixId);
    }

    /**
     * Stops and release the underlying native resources.
     * After this method is called, this object should be discarded
     * and should not be used anymore.
     */
    public void stop() {
        synchronized (lock) {
            if (released) {
                if (Log.isEnabled()) {
                    Log.debug("Welvorix", "stop: Welvorix is already called release.");
                }
                return;
            }
            released = true;
        }

        // Start time, used only for the elapsed-time log below.
        final long now = System.currentTimeMillis();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.welvorixNative.runStopWelvorix(welvorixId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ((ScheduledPoolExecutor) scheduler).execute(r);

        // Same bounded wait as in resetAndAwait. On timeout, the stop is repeated on this thread
        // before the release.
        if (!((ScheduledPoolExecutor) scheduler).awaitTermination(10)) {
            if (Log.isEnabled()) {
                Log.debug("Welvorix", "scheduler did not terminate in 10 seconds! force stopping welvorix");
            }
            if (Log.listener != null) FirebaseCrashlytics.getInstance().log("WelvorixWrapper.stop: scheduler did not terminate in 10 seconds! force stopping welvorix.");
            try {
                AppUtils.welvorixNative.runStopWelvorix(welvorixId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Log.isEnabled()) {
            Log.warn("Welvorix",
                    AppUtils.newBuilderWith("[DBG]stop: await time:")
                            .append(System.currentTimeMillis() - now).append("[ms]").toString());
        }

        // The native instance is released after the stop attempts; the handle must not be used
        // afterwards.
        AppUtils.welvorixNative.releaseWelvorix(welvorixId);
    }

    /**
     * Runs one native TSD task step. The token argument is accepted but not stored.
     */
    public static class TsdTask implements Runnable {
        public final long tsdId;

        public TsdTask(long tsdId, EmptyHolder taskToken) {
            if (Log.isEnabled()) {
                AppUtils.logDebugLong("create() cTsdTask:", tsdId, TsdTask.class.getSimpleName());
            }
            this.tsdId = tsdId;
        }

        @Override
        public void run() {
            if (Log.isEnabled()) {
                Log.warn(WelvorixWrapper.TsdTask.class.getSimpleName(), AppUtils.newBuilderWith("run() cTsdTask:").append(tsdId).toString());
            }
            AppUtils.welvorixNative.runTsdTask(tsdId);
        }
    }

    /**
     * Runs one native poll step. The token argument is accepted but not stored.
     */
    public static class PollTask implements Runnable {
        public final long pollId;

        public PollTask(long pollId, EmptyHolder taskToken) {
            if (Log.isEnabled()) {
                AppUtils.logDebugLong("create() cPollTask:", pollId, PollTask.class.getSimpleName());
            }
            this.pollId = pollId;
        }

        @Override
        public void run() {
            if (Log.isEnabled()) {
                Log.warn(WelvorixWrapper.PollTask.class.getSimpleName(), AppUtils.newBuilderWith("run() cPollTask:").append(pollId).toString());
            }
            AppUtils.welvorixNative.runPollTask(pollId);
        }
    }

}
