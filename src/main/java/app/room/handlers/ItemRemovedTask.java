/*
 * Runnable that passes the stored index, as is, to the room window's setCount when executed.
 */
package app.room.handlers;

public class ItemRemovedTask implements Runnable {

    public final RoomWindowController owner;
    public final int index;

    public ItemRemovedTask(RoomWindowController owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        owner.roomWindow.setCount(index);
    }
}
