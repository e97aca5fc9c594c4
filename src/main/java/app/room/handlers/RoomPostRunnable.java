/*
 * Runnable that pauses the room on the activity reached through the held task's owner.
 */
package app.room.handlers;

public class RoomPostRunnable implements Runnable {

    public final CameraSwitchHost task;

    public RoomPostRunnable(CameraSwitchHost task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.owner.activity.pauseRoom();
    }
}
