/*
 * An issued moving id comes with its expiry time, the elapsed milliseconds and a reload flag;
 * errors come as MovingLogic.ERROR_TYPE.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.MovingLogic;

/**
 * The screen that moves the account to a new device: it shows the moving id and how the move
 * ends.
 */
public interface MovingListener {

    void onMovingIdIssued(String movingId, long expireTime, long elapsedMillis, boolean isReloading);

    void onMovingError(MovingLogic.ERROR_TYPE errorType);

    void onMovingDone();
}
