/*
 * Drives voice calls between two users of the server replacement in their private room. setUp
 * creates both users and a two-host private room, logs in as one of them, stores the room locally
 * and grants the record-audio permission. tearDown drops the call logic and, when a test opened
 * the peer's engine, also clears the session and server lists and closes the socket. Calls start
 * from the room logic or from a ringing push, and the call screen opens from the intent kept by a
 * started service or a foreground notification. State is reached through await, because call work
 * runs off the test thread; audio reaching the peer is counted from the datagrams its socket
 * records.
 */
package com.veldevo.welvorix.android.task.call;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.media.capture.CameraAudioCapture;
import app.net.ApiEndpoints;
import app.net.TestServer;
import app.room.handlers.RoomWindowController;
import app.welvorix.callback.ServerListManager;
import app.welvorix.callback.WelvorixLogic;
import call.control.CallManager;
import core.net.LinkcastLogic;

import com.veldevo.welvorix.android.PlatformWrapper;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.gcm.PushTestSupport;
import com.veldevo.welvorix.android.ui.view.CallSlider;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;

import appserver.ServerData;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J77–J80: a voice call between two friends in their private room, placed and taken. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    /**
     * The server replacement must be up before any setUp reads its data.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.get();
    }
    /** The peer's engine (a plain socket at the engine server) and the datagrams relayed to it. */
    private DatagramSocket peerEngine;
    /**
     * heardAudio locks this list while counting it, since recordingMember adds to it as datagrams
     * arrive.
     */
    private final List<byte[]> datagrams = new ArrayList<>();
    private ServerData data;
    private ServerData.User me;
    private ServerData.User peer;
    private RoomData room;

    @Before
    public void setUp() throws Exception {
        data = TestServer.get().data;
        me = data.newUser();
        me.name = "Erin";
        peer = data.newUser();
        peer.name = "Frank";
        ServerData.Room r = data.newRoom();
        // A private room named by the two ids joined with a comma: users 5 and 6 give "5,6".
        r.openness = RoomData.OPENNESS.PRIVATE.getIndex();
        r.name = me.id + "," + peer.id;
        // Both members are hosts.
        r.members.put(me.id, ServerData.HOST);
        r.members.put(peer.id, ServerData.HOST);
        // The login comes first, so the room added below goes into this user's store.
        PushTestSupport.login(me.id);
        // The room is made from the JSON the server builds for me, so local room data matches the
        // server's view of it.
        room = RoomData.fromJSON(r.toJson(me));
        SqliteWrapper.getInstance().addRoomData(context(), new DetailRoomData(room, 0, 0, 0, 1, 0));
        // Granted up front, so the call can record audio with no permission request.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the next test starts with no call logic left over.
        CallManager.getInstance().setCallLogic(null);
        // Only the first test opens a peer engine; the other tests skip the engine-server cleanup.
        if (peerEngine != null) {
            WelvorixLogic.getInstance().clearSession();
            ServerListManager.getInstance().allServers.clear();
            ServerListManager.getInstance().availableServers.clear();
            peerEngine.close();
        }
    }

    /** The call's audio datagrams (the engine's kind 64) that reached the peer's engine. */
    private int heardAudio() {
        synchronized (datagrams) {
            // Byte 4 of each datagram holds the kind, and masking with 0xff reads it as unsigned.
            return (int) datagrams.stream().filter(d -> (d[4] & 0xff) == 64).count();
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The call posts (type 33) kept in the room. */
    private int callPosts() {
        int n = 0;
        // Reads up to 100 logs over the whole time range, from 0 to Long.MAX_VALUE.
        for (ChatLogData log : SqliteWrapper.getInstance().getChatLogs(context(), room.getId(), 100, 0L, Long.MAX_VALUE)) {
            if (log.getPostType() == 33) n++;
        }
        return n;
    }

    /** What the FCM service receives for a call notice (post type 33). */
    private JSONObject callPush(String callId, int type) throws Exception {
        // Shaped as the server pushes a call notice from the peer to me; type is a NOTIFY_TYPE
        // index such as CALL, ANSWER or FINISH.
        return new JSONObject().put("post_type", 33).put("call_id", callId).put("from", peer.id).put("to", me.id).put("type", type);
    }

    /**
     * The call screen, resumed. The waiting dots animate one after another without end, which
     * would keep Robolectric's looper busy for ever, so their animations are cleared first.
     */
    public static ActivityController<CallActivity> openScreen(Intent intent) {
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).create();
        // Cleared after create, which builds the dots, and before start and resume run the looper.
        for (View dot : controller.get().dotsView.dots) {
            dot.clearAnimation();
        }
        // Then goes through the rest of the lifecycle up to visible, as a launched activity would.
        return controller.start().postCreate(null).resume().visible();
    }

    /** The peer calls through the server: its push rings here, and the screen opens from the ringing notification. */
    private ActivityController<CallActivity> ringFromPeer() throws Exception {
        // The server replacement handles the call request and queues a push for me.
        TestServer.post(ApiEndpoints.CALL_NOTIFY, new JSONObject().put("from", peer.id).put("to", me.id)
                .put("type", CallLogic.NOTIFY_TYPE.CALL.index));
        PushTestSupport.receive(PushTestSupport.lastPushTo(me.id));
        assertEquals(CallLogic.CALL_STATE.INCOMING, CallManager.getInstance().getCallLogic().callState);
        // The incoming call starts CallService from the application, so the application's queue of
        // started services holds its intent.
        Intent serviceIntent = shadowOf((Application) context()).getNextStartedService();
        CallService service = Robolectric.buildService(CallService.class, serviceIntent).create().get();
        // The screen opens from the fullScreenIntent of the service's foreground notification, the
        // intent a ringing call shows.
        return openScreen(shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent());
    }

    @Test
    public void aCallFromThePrivateRoomRingsConnectsAndHangsUpLeavingItsPost() throws Exception {
        // the peer's engine is in the private room's network at the engine server
        peerEngine = TestServer.recordingMember(datagrams);
        new PlatformWrapper();
        TestServer.useEngineServer();
        // Joins the peer's socket to the network keyed by the room's numeric id text, so datagrams
        // sent there reach it.
        TestServer.sendToEngineServer(peerEngine, TestServer.QUERY, peer.id, Long.parseLong(room.getIdText()), "members");
        // the private room asks for the call (scene PHONE) with the peer it is to go to
        Activity roomScreen = Robolectric.buildActivity(Activity.class).setup().get();
        RoomLogic roomLogic = new RoomLogic(false);
        roomLogic.setRoomData(room);
        roomLogic.setRoomWindow(new RoomWindowController(roomLogic, new MainTabLogic(), roomScreen, null, null));
        // Set to the peer's id, so the phone scene has that peer as the call's target.
        roomLogic.lastRoomId = peer.id;
        roomLogic.onNextScene(RoomLogic.NEXT_SCENE.PHONE);

        CallLogic call = CallManager.getInstance().getCallLogic();
        assertEquals(CallLogic.CALL_STATE.OUTGOING, call.callState);
        // The room screen is the context that starts CallService, so its shadow records the
        // intent.
        Intent serviceIntent = shadowOf(roomScreen).getNextStartedService();
        assertEquals(CallService.class.getName(), serviceIntent.getComponent().getClassName());
        CallService service = Robolectric.buildService(CallService.class, serviceIntent).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Entering the call's room happens off the test thread; await polls until the linkcast
        // logic holds the call's own room logic.
        await(() -> LinkcastLogic.getInstance().roomLogic == call.roomLogic);   // logged in again, the call's room is entered

        ActivityController<CallActivity> controller = openScreen(shadowOf(roomScreen).getNextStartedActivity());
        CallActivity screen = controller.get();
        assertEquals(screen.getString(R.string.call_outgoing), ((TextView) screen.findViewById(R.id.status_text)).getText().toString());
        // Window focus sets off the caller's slider, which sends the call.
        controller.windowFocusChanged(true);   // the caller's thumb slides right: the call is sent
        // The server returns a call id and one call post (type 33) is stored.
        await(() -> call.callId != null && callPosts() == 1);

        // the peer answers
        PushTestSupport.receive(callPush(call.callId, CallLogic.NOTIFY_TYPE.ANSWER.index));
        await(() -> call.callState == CallLogic.CALL_STATE.IN_CALL);

        // mute and speaker: muted, the peer hears nothing more; unmuted, the voice comes again
        await(() -> heardAudio() > 0);
        screen.micButton.performClick();
        await(() -> CameraAudioCapture.INSTANCE.muted);
        assertEquals(screen.getString(R.string.call_mic_off), screen.micText.getText().toString());
        int[] heard = new int[1];
        // Counts, waits half a second and counts again; equal counts mean nothing arrived in that
        // time. heard[0] keeps the count for the next check, and an array is used because the
        // lambda cannot assign to a local.
        await(() -> {
            heard[0] = heardAudio();
            Thread.sleep(500);
            return heardAudio() == heard[0];
        });
        screen.micButton.performClick();
        // After unmuting, the count must rise above the level it held while muted.
        await(() -> heardAudio() > heard[0]);
        screen.speakerButton.performClick();
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        await(audio::isSpeakerphoneOn);

        // hang up with the back key
        String callId = call.callId;
        // The back key asks for confirmation, and the dialog's positive button ends the call.
        screen.onBackPressed();
        screen.backPressDialog.findViewById(R.id.positiveButton).performClick();
        // Waits until the call is HUNG_UP and the server has dropped the call id from its calls.
        await(() -> call.callState == CallLogic.CALL_STATE.HUNG_UP && !data.calls.containsKey(callId));
        await(screen::isFinishing);
        // Hanging up adds no second call post; the count stays at one.
        assertEquals(1, callPosts());
        controller.pause().stop().destroy();
        // Once the screen is destroyed, no call logic remains.
        assertEquals(null, CallManager.getInstance().getCallLogic());
    }

    @Test
    public void anIncomingCallIsTakenBySlidingRightAndEndsWhenThePeerHangsUp() throws Exception {
        // The call id is the time, an underscore and the peer's id; it is registered on the server
        // as if the peer had placed the call.
        String callId = System.currentTimeMillis() + "_" + peer.id;
        data.calls.put(callId, new JSONObject().put("from", peer.id).put("to", me.id));
        // post_id, post_at and post_user_name make the notice a storable post, which is why one
        // call post is expected.
        PushTestSupport.receive(callPush(callId, CallLogic.NOTIFY_TYPE.CALL.index)
                .put("post_id", 1).put("post_at", System.currentTimeMillis()).put("post_user_name", "Frank"));

        CallLogic call = CallManager.getInstance().getCallLogic();
        assertEquals(CallLogic.CALL_STATE.INCOMING, call.callState);
        assertEquals(1, callPosts());
        Intent serviceIntent = shadowOf((Application) context()).getNextStartedService();
        CallService service = Robolectric.buildService(CallService.class, serviceIntent).create().get();
        Intent ringing = shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        assertEquals(CallActivity.class.getName(), ringing.getComponent().getClassName());

        CallActivity screen = openScreen(ringing).get();
        assertEquals(screen.getString(R.string.call_incoming), ((TextView) screen.findViewById(R.id.status_text)).getText().toString());
        // Moving the thumb to the right takes the call.
        screen.slider.setThumbPosition(CallSlider.THUMB_POSITION.RIGHT);
        await(() -> call.callState == CallLogic.CALL_STATE.IN_CALL);
        // Polls the server's queued pushes for one to the peer with type 2 and this call id.
        await(() -> {
            for (ServerData.Outgoing push : data.outgoing("push")) {
                if (push.data.optLong("target_user_id") == peer.id && push.data.optInt("type") == 2
                        && callId.equals(push.data.optString("call_id"))) {
                    return true;
                }
            }
            return false;
        });

        // The peer hangs up with a FINISH notice.
        PushTestSupport.receive(callPush(callId, CallLogic.NOTIFY_TYPE.FINISH.index));
        await(() -> call.callState == CallLogic.CALL_STATE.HUNG_UP);
        await(screen::isFinishing);
        assertTrue(call.callFinished);
    }

    /** J78: a call is declined by sliding left, and one its caller ends before it is taken is a missed call. */
    @Test
    public void aDeclinedCallEndsForTheCallerAndAnUnansweredOneIsMissed() throws Exception {
        // The peer is stored as a friend named Frank, and that name fills the missed-call text.
        SqliteWrapper.getInstance().addFriendData(context(), new UserData(peer.id, "Frank", "", "", 1));
        ActivityController<CallActivity> controller = ringFromPeer();
        CallLogic call = CallManager.getInstance().getCallLogic();
        String callId = call.callId;
        // Moving the thumb to the left declines the call.
        controller.get().slider.setThumbPosition(CallSlider.THUMB_POSITION.LEFT);
        await(() -> call.callState == CallLogic.CALL_STATE.HUNG_UP && !data.calls.containsKey(callId));
        await(controller.get()::isFinishing);
        // Declining sends a FINISH notice to the caller.
        assertEquals(CallLogic.NOTIFY_TYPE.FINISH.index, PushTestSupport.lastPushTo(peer.id).optInt("type"));
        controller.pause().stop().destroy();
        assertNull(CallManager.getInstance().getCallLogic());

        // A second ring from the peer that is never answered.
        ringFromPeer();
        String missedId = CallManager.getInstance().getCallLogic().callId;
        // The peer ends this call, by its id, before it is taken.
        TestServer.post(ApiEndpoints.CALL_NOTIFY, new JSONObject().put("from", peer.id).put("to", me.id)
                .put("type", CallLogic.NOTIFY_TYPE.FINISH.index).put("call_id", missedId));
        PushTestSupport.receive(PushTestSupport.lastPushTo(me.id));
        // receive has already run the looper, so the call logic is gone with no await.
        assertNull(CallManager.getInstance().getCallLogic());
        String missed = context().getString(R.string.call_missed_message, "Frank");
        // Searches every notification, since those left by the first call are still present.
        assertTrue(PushTestSupport.notifications().stream()
                .anyMatch(n -> missed.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    /** J79: in a call the volume keys step the call volume and open the volume bar, which sets it too. */
    @Test
    public void theVolumeKeysAndBarSetTheCallVolume() throws Exception {
        CallActivity screen = ringFromPeer().get();
        screen.slider.setThumbPosition(CallSlider.THUMB_POSITION.RIGHT);
        CallLogic call = CallManager.getInstance().getCallLogic();
        await(() -> call.callState == CallLogic.CALL_STATE.IN_CALL);

        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // Starts at 3, so one volume-down step must give 2.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        await(() -> screen.volumeDialog != null && screen.volumeDialog.isShowing());
        SeekBar bar = screen.volumeDialog.findViewById(R.id.seekBar);
        // Moving the bar to its maximum must set the stream to its maximum volume.
        bar.setProgress(bar.getMax());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // The call is ended here, so none is left running when tearDown clears the call logic.
        screen.finishCall(CallLogic.FINISH_CALL_REASON.UI_OPERATION);
        await(() -> call.callState == CallLogic.CALL_STATE.HUNG_UP);
    }
}
