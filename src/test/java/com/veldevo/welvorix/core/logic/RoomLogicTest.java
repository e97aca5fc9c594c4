/*
 * Tests RoomLogic's chat-log rules offline, using a java.lang.reflect.Proxy as the room window.
 * Every window call is recorded as a string such as "markPostsRead 7 [6]". The one exception is
 * hasAnsweredQuestionnaire, which returns the test's answered flag. The tests cover the range of
 * older posts a pull-down asks for, which posts get a read mark, expired posts being dropped, and
 * a questionnaire being answered only once.
 */
package com.veldevo.welvorix.core.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.callback.RoomListener;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The room's chat log rules that RoomLogic keeps without the network. */
@RunWith(RobolectricTestRunner.class)
public class RoomLogicTest {

    private static final long ROOM = 7L;
    private static final long ME = 100L;

    /** Window calls, "name arg0 arg1 ...". */
    private final List<String> calls = new ArrayList<>();
    /**
     * Returned to RoomLogic whenever it asks the window whether the questionnaire was answered;
     * tests set it to switch the outcome.
     */
    private boolean answered;
    private RoomLogic logic;

    @Before
    public void setUp() {
        // The main user's id decides which posts count as the user's own.
        MainUserData.getInstance().userId = ME;
        RoomListener window = (RoomListener) Proxy.newProxyInstance(RoomListener.class.getClassLoader(),
                new Class<?>[]{RoomListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("hasAnsweredQuestionnaire")) {
                        // Answered before recording, so this call never appears in calls.
                        return answered;
                    }
                    StringBuilder call = new StringBuilder(method.getName());
                    if (args != null) {
                        for (Object arg : args) {
                            // Chat-log arguments are recorded by post id only, so removing post 3
                            // reads "appendLog 3".
                            call.append(' ').append(arg instanceof ChatLogData ? ((ChatLogData) arg).getPostId() : arg);
                        }
                    }
                    calls.add(call.toString());
                    // A proxy handler must not return null for a primitive return type, since that
                    // throws a NullPointerException; zero or false is returned instead.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    if (type == float.class) return 0f;
                    return null;
                });
        logic = new RoomLogic(false);
        logic.setRoomData(new RoomData(ROOM, ME));
        logic.setRoomWindow(window);
        // Clears whatever the window was told while the logic was being set up, so tests see only
        // their own calls.
        calls.clear();
    }

    private static ChatLogData post(int postId, long postBy) {
        return ChatLogData.create(ROOM, postId, 0, postBy, "u", System.currentTimeMillis(), "hi");
    }

    @Test
    public void pullingDownAsksForThirtyOlderPostsOnceAndNeverBelowOne() {
        // Pulling down from post 100 asks for the 30 posts before it, 99 down to 70.
        logic.requestChatLogBefore(100);
        assertEquals(30, logic.pendingPostIds.size());
        assertTrue(logic.pendingPostIds.contains(99));
        assertTrue(logic.pendingPostIds.contains(70));
        assertFalse(logic.pendingPostIds.contains(69));

        logic.pendingPostIds.clear();
        // From 80 the ids 79 to 70 were asked already, so only 69 to 50 are added, newest first,
        // which makes 20 rather than 30.
        logic.requestChatLogBefore(80); // 79..70 were asked already
        assertEquals(Arrays.asList(69, 68, 67, 66, 65, 64, 63, 62, 61, 60, 59, 58, 57, 56, 55, 54, 53, 52, 51, 50),
                new ArrayList<>(logic.pendingPostIds));

        logic.pendingPostIds.clear();
        // From post 3 the range stops at post 1, so only 2 and 1 are asked.
        logic.requestChatLogBefore(3);
        assertEquals(Arrays.asList(2, 1), new ArrayList<>(logic.pendingPostIds));
    }

    @Test
    public void onlyOthersSentPostsAreMarkedRead() {
        // Only post 6 is queued: post 5 is the user's own, and the other has no post id from the
        // server yet.
        logic.sendReadPacket(post(5, ME));                                     // own post
        logic.sendReadPacket(post(ChatLogData.POST_ID_BEFORE_SEND, 200L));     // not sent yet
        logic.sendReadPacket(post(6, 200L));
        assertEquals(1, logic.pendingReads.size());

        logic.flushPendingReads();
        // Pending reads go out as one call carrying the room id and the list of post ids.
        assertEquals(Arrays.asList("markPostsRead " + ROOM + " [6]"), calls);
        // The queue is emptied by the flush, so a second flush makes no call.
        logic.flushPendingReads();                                              // nothing left to send
        assertEquals(1, calls.size());
    }

    @Test
    public void expiredPostsAreLeftOutAndRemovedFromTheScreen() {
        ChatLogData expired = post(3, 200L);
        expired.setDeletionType(ChatLogData.DELETION_TYPE_SEND);
        expired.setDeletionReservationTime(1000L);
        // The post is set to delete 1000 ms after it was posted, and it was posted 5000 ms ago, so
        // it has already expired.
        expired.setPostAt(System.currentTimeMillis() - 5000L);
        ArrayList<ChatLogData> shown = logic.checkChatLogs(new ArrayList<>(Arrays.asList(expired, post(4, 200L))), 4, 0L, 2);

        assertEquals(1, shown.size());
        assertEquals(4, shown.get(0).getPostId());
        logic.flushDeletionQueue();
        // The expired post is removed from the screen when the deletion queue is flushed, not
        // during checkChatLogs.
        assertEquals(Arrays.asList("appendLog 3"), calls);
    }

    @Test
    public void aQuestionnaireIsAnsweredOnlyOnce() {
        logic.requestChatLogAction(9, true);
        // The first answer is sent with the post id and the choice.
        assertEquals(Arrays.asList("sendQuestionnaireAnswer 9 true"), calls);

        answered = true;
        calls.clear();
        logic.requestChatLogAction(9, false);
        // Once the window reports an answer, a second answer sends nothing and only shows the
        // toast.
        assertEquals(Arrays.asList("showQuestionnaireAnsweredToast"), calls);
    }
}
