/*
 * Runnable that asks the controller's room window to update its room status when executed.
 */
package app.room.handlers;

public class ItemRefreshTask implements Runnable {

    public final RoomWindowController owner;

    public ItemRefreshTask(RoomWindowController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.roomWindow.updateRoomStatus();
    }
}
