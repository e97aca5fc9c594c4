/*
 * Checks GcmSettingLogic's change tracking against a fixed saved state that the screen callback
 * reports through isRoomLocked. Toggling a room twice must leave nothing to send. A real change
 * must list each room only once, in addedIds or removedIds. Changing the all-posts flag on its own
 * counts as a change.
 */
package app.welvorix.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.callback.RoomSelectListener;

import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * J92: the push settings screen sends only the rooms whose switch ends up different from the
 * saved one; switching a room back and forth sends nothing.
 */
public class GcmSettingLogicTest {

    /** Saved state: pushes for all posts on, room 1 on, room 2 off. */
    private final Set<Long> savedOn = new HashSet<>(Arrays.asList(1L));

    /**
     * JUnit builds a fresh test instance for each method, so each test starts with its own logic.
     */
    private final GcmSettingLogic logic = new GcmSettingLogic();

    private final RoomSelectListener screen = new RoomSelectListener() {
        @Override public boolean isRoomSelected() { return true; }
        // The saved per-room state the logic compares against: room 1 on, every other room off.
        @Override public boolean isRoomLocked(long roomId) { return savedOn.contains(roomId); }
        @Override public void onRoomSelectDone() { }
        @Override public void showSelectableRooms(ArrayList<RoomData> rooms) { }
        @Override public void updateRoomSelection(boolean all, ArrayList<Long> on, ArrayList<Long> off) { }
        @Override public void onRoomSelectBack() { }
        @Override public void onRoomSelectClear() { }
        @Override public void onRoomSelectAll() { }
        @Override public void onRoomSelectRefresh() { }
    };

    @Test
    public void onlyRoomsThatEndUpChangedAreSent() {
        logic.setCallback(screen);
        // Setting the flag to true matches the saved all-posts setting, so no change is expected
        // yet.
        logic.flagged = true;
        assertFalse(logic.hasChanges());

        // room 2 on and off again: back to the saved state
        logic.toggleId(2L);
        // Both calls flip room 2, so it ends at its saved off state.
        logic.toggleRoom(2L);
        assertFalse(logic.hasChanges());

        // room 1 off, room 2 on
        logic.toggleRoom(1L);
        logic.toggleId(2L);
        // Only the net changes appear: room 2 turned on, room 1 turned off.
        assertEquals(Arrays.asList(2L), logic.addedIds);
        assertEquals(Arrays.asList(1L), logic.removedIds);
        assertTrue(logic.hasChanges());
    }

    @Test
    public void turningAllPushesOffIsAChange() {
        logic.setCallback(screen);
        logic.flagged = false;
        // Only the flag differs from the saved state, and that alone is enough.
        assertTrue(logic.hasChanges());
    }
}
