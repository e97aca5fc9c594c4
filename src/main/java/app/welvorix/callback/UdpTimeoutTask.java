/*
 * Checks whether the UDP session has stalled, using clocks and flags shared on the WelvorixLogic
 * instance. A run is skipped if a socket error was already handled, or if it started more than 30
 * s after the previous run. Otherwise it reports a timeout when nothing was received for over 30
 * s, or reports a pending socket error. Either report sets udpTimedOut and informs the current
 * room window.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.RoomLogic;

import app.storage.Log;

public class UdpTimeoutTask implements Runnable {
    private final WelvorixLogic welvorix;
    public UdpTimeoutTask(WelvorixLogic welvorix) {
        this.welvorix = welvorix;
    }

    @Override
    public void run() {
        if (this.welvorix.socketError.get() && this.welvorix.socketErrorHandled) {
            // socket errorは発生済みで，処理済み
            if (Log.isEnabled()) Log.warn("WelvorixLogic", "udp connection timeout task socket error checked");
            return;
        }

        // Swaps in the current time and keeps the previous run's time; e.g. previous 1 000 ms, now
        // 40 000 ms gives a 39 000 ms gap over the 30 000 ms limit.
        long lastCheck = this.welvorix.lastTimeoutCheck.getAndSet(System.currentTimeMillis());
        if (this.welvorix.lastTimeoutCheck.get() - lastCheck > 30000L) {
            // 30秒以上遅延なら
            if (Log.isEnabled()) Log.warn("WelvorixLogic", "udp connection timeout task last check delay " + (this.welvorix.lastTimeoutCheck.get() - lastCheck) + "[ms]");
            // After a delayed run the receive clock is reset, so the delay itself is not counted
            // as silence on the next check.
            this.welvorix.lastReceivedTime.set(System.currentTimeMillis());
            return;
        }

        // Milliseconds since the last received packet; e.g. 31 000 exceeds 30 000 and counts as a
        // timeout.
        long accessTime = System.currentTimeMillis() - this.welvorix.lastReceivedTime.get();
        boolean hasTimeout = accessTime > 30000L;
        if (!hasTimeout && !this.welvorix.socketError.get()) {
            // No timeouts
            return;
        }

        if (this.welvorix.socketError.get()) {
            // Socket errorがある場合
            this.welvorix.socketErrorHandled = true;
        }

        if (Log.isEnabled()) Log.warn("WelvorixLogic", "udp connection timeout " + accessTime + "[ms]");

        this.welvorix.udpTimedOut.set(true);

        boolean succeeded = false;
        RoomLogic room = this.welvorix.getCurrentRoomLogic();
        if (room != null && room.roomWindow != null) {
            succeeded = true;

            // Only a real receive timeout increments the count; a socket error alone adds 0, so it
            // is reported as not serious while the count is 0.
            room.udpTimeoutCount += hasTimeout ? 1 : 0;
            // With a threshold of 1, any counted timeout makes this serious, and the count is
            // reset to 0 right after.
            boolean isSerious = room.udpTimeoutCount >= 1;
            room.roomWindow.onUdpSessionError(isSerious);
            if (isSerious) {
                // リセットする
                room.udpTimeoutCount = 0;
            }
        }

        // The receive clock restarts only when a room window was notified; otherwise the next run
        // sees the same elapsed time and reports again.
        if (succeeded) {
            this.welvorix.lastReceivedTime.set(System.currentTimeMillis());
        }
    }
}
