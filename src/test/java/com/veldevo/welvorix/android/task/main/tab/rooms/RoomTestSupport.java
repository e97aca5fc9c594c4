/*
 * Provides static helpers for room screen tests that talk to the test server. register makes an
 * account through the login and name endpoints, login also fills the app's globals so later
 * requests carry its credentials, and createRoom and serverRoom write and read rooms on the
 * server. mainTabLogic builds the logic the room screens receive, await polls the main looper
 * until the server's answers arrive, and the install helpers make the Robolectric device report a
 * front camera and apps for given intents.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import app.db.SqliteWrapper;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.TestServer;
import app.welvorix.callback.StartupDataLoader;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Users and rooms on the server replacement for the room screens. */
public final class RoomTestSupport {
    /**
     * The class has only static helpers and is never instantiated.
     */
    private RoomTestSupport() {
    }

    /** A new account on the server. */
    public static long register(String loginId) throws Exception {
        // TestServer.get() is called first so the server is running before the posts below.
        TestServer.get();
        // Each account uses the md5 of "pw" as its password and derives its phone number and uuid
        // from the login id, so different login ids give different devices.
        JSONObject reply = TestServer.post(ApiEndpoints.LOGIN_ID_AUTH, new JSONObject().put("login_id", loginId)
                .put("password", TestServer.md5("pw")).put("phone_number", "h:" + loginId).put("uuid", loginId));
        TestServer.post(ApiEndpoints.REGIST_NAME, new JSONObject().put("login_id", loginId).put("name", loginId));
        // The new account's id is read from the login reply's data object.
        return reply.getJSONObject("data").getLong("id");
    }

    /** Logs the app in as the account loginId (made on first use), login params included. */
    public static long login(String loginId) throws Exception {
        // register runs on every call, so login always goes through the server's auth endpoint
        // first.
        long id = register(loginId);
        // These statics are what the app's own requests read, so the screens act as this user.
        SqliteWrapper.sqlitePassword = "login-key";
        MainUserData.getInstance().setUserId(id);
        VersionCheckListenerManager.loginId = loginId;
        // The password must be the same md5 of "pw" that register sent.
        VersionCheckListenerManager.loginPassword = TestServer.md5("pw");
        return id;
    }

    /** A room the logged-in user makes and hosts; room holds the other SET_ROOM fields. */
    public static RoomData createRoom(String name, JSONObject room) throws Exception {
        // id_text is the last nine digits of nanoTime, e.g. 12345678901234 gives "678901234", so
        // rooms made in one run differ. The caller's JSONObject is changed in place.
        room.put("id_text", String.valueOf(System.nanoTime() % 1000000000L)).put("name", name).put("capacity", 10);
        // addCommonParams adds the login values set by login, so createRoom must run after login.
        VersionCheckListenerManager.addCommonParams(room);
        return RoomData.fromJSON(TestServer.post(ApiEndpoints.SET_ROOM, room).getJSONObject("data"));
    }

    /** The room as the server has it now, seen by user (null once it is gone). */
    public static JSONObject serverRoom(long roomId, long user) throws Exception {
        JSONObject reply = TestServer.post(ApiEndpoints.ROOM_BY_ID, new JSONObject().put("room_id", roomId).put("user_id", user));
        // Flag 0 means the server returned the room; any other flag gives null, which the tests
        // read as deleted.
        return reply.getJSONObject("ret").getInt("flag") == 0 ? reply.getJSONObject("data") : null;
    }

    /** The main tab's logic as the main screen hands it over, with rooms as its room list. */
    public static MainTabLogic mainTabLogic(RoomData... rooms) {
        // The list state is a fresh StartupDataLoader, so host and guest marks must be set by the
        // caller.
        MainTabLogic logic = new MainTabLogic();
        logic.listState = new StartupDataLoader();
        for (RoomData room : rooms) {
            // Rooms keep the order they were passed in.
            logic.rooms.add(room);
        }
        return logic;
    }

    /** Runs the main looper until the server's answers have reached the screen. */
    public static void await(Callable<Boolean> done) throws Exception {
        // At most 400 rounds of 25 ms, about ten seconds, are tried. The sleep gives the server's
        // threads time to answer between idle calls.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // After the last round the condition is checked once more, so a timeout fails here as an
        // assertion.
        assertTrue(done.call());
    }

    /** The device has a front camera (CameraAudioCapture counts the cameras once per process). */
    public static void installFrontCamera() {
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The front camera info is registered at index 0.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
    }

    /** The device has a gallery app that picks images. */
    public static void installGallery(Activity screen) {
        installApp(screen, new Intent(Intent.ACTION_PICK).setType("image/*"));
    }

    /** The device has an app that answers this intent (a gallery, a camera, a video picker). */
    public static void installApp(Activity screen, Intent answered) {
        // The ResolveInfo needs only a package and activity name so that resolving the intent
        // finds an app.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.app";
        app.activityInfo.name = "org.example.app.Pick";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(answered, app);
    }

    /** Presses the positive button of an app dialog. */
    public static void confirm(Dialog dialog) {
        dialog.findViewById(R.id.positiveButton).performClick();
        // Idling runs the work the click posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
