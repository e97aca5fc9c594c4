/*
 * Callbacks for a delay setting: showTelreVo takes two time bounds, a start time, a flag and a
 * denied count, alongside tick, error and lifecycle events.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.TelreVoLogic;

public interface TelreVoListener {
    void onDelayDone();
    void showTelreVo(long startableTime, long endableTime, long startTime, boolean isSoonReceivable, int deniedCount);
    void showDelayError(TelreVoLogic.SETTING_ERROR error);
    void onDelayTick();
    void onDelayBack();
    void onDelayReset();
    void onDelayClose();
}
