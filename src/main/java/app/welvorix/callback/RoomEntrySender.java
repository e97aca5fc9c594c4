/*
 * A Runnable that, when run, sends a room entry packet for the given room id through the native
 * layer, using the WelvorixLogic handle read at run time.
 */
package app.welvorix.callback;

import app.util.AppUtils;

public class RoomEntrySender implements Runnable {

    public final WelvorixLogic welvorixLogic;
    public final long roomId;

    public RoomEntrySender(WelvorixLogic logic, long roomId) {
        this.welvorixLogic = logic;
        this.roomId = roomId;
    }

    @Override
    public void run() {
        AppUtils.welvorixNative.sendPacketRoomEntryWelvorix(welvorixLogic.welvorixHandle, roomId);
    }

}
