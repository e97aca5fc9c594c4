/*
 * Drives the add-friend screen with pairs of accounts against the test server, each account
 * opening its own screen after the previous one is destroyed. A screen asks the server for a
 * four-character one-time ID on resume. Other accounts find the owner by typing that ID on the
 * one-time tab, by keyword on the search tab, or by reading the owner's QR code through
 * QRReadActivity, fed with camera frames built from bitmaps. The found user's dialog sends or
 * accepts a friend request or blocks. Each outcome is checked in the server's data, and blocks
 * also in the local store.
 */
package com.veldevo.welvorix.android.task.main.tab.friends.addfriend;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.idle;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.text;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.title;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.userDialog;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import app.common.client.android.ui.main.tab.friends.addfriend.qrcode.QrReadLoader;
import app.db.SqliteWrapper;
import app.welvorix.callback.LogicManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.friends.addfriend.qrcode.QRReadActivity;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * J26–J30, J33: two accounts find each other on the add-friend screen by one-time ID, keyword and
 * QR code, send and accept the request, and block; the own one-time ID counts down and is renewed.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFriendActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // before the app loads ApiEndpoints, which reads the server's address once
        server();
    }


    /** Opened as MainTabActivity opens it (scene ADD_FRIEND). */
    private static ActivityController<AddFriendActivity> open() {
        // No current user is set on this logic; the screen works from the logged-in account alone.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), AddFriendActivity.class.getName());
        intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(new MainTabLogic()));
        return Robolectric.buildActivity(AddFriendActivity.class, intent).setup();
    }

    /** Waits for the one-time ID the screen asks for on resume. */
    private static String myOneTimeId(AddFriendActivity screen) throws Exception {
        // The ID comes from the server after resume; a length of 4 means it has been filled in.
        await(() -> screen.logic.oneTimeId.length() == 4);
        return screen.logic.oneTimeId;
    }

    private static void searchOneTimeId(AddFriendActivity screen, String id) {
        // Page 2 of the pager is the one-time tab; idle lets its fragment build its view before
        // the search field is looked up and submitted.
        screen.viewPager.setCurrentItem(2);
        idle();
        ((SearchView) screen.onetimeFragment.getView().findViewById(R.id.oneTimeSearch)).setQuery(id, true);
    }

    @Test
    public void oneTimeIdFindsTheUserAndSendsTheRequestAndAnUnknownIdIsNotFound() throws Exception {
        long alice = register("alice26", "Alice");
        long bob = register("bob26", "Bob");
        login(alice);
        ActivityController<AddFriendActivity> aliceScreen = open();
        // The screen has three tabs; pages 1 and 2 serve keyword search and the one-time ID below.
        assertEquals(3, aliceScreen.get().tabLayout.getTabCount());
        String aliceId = myOneTimeId(aliceScreen.get());
        aliceScreen.get().viewPager.setCurrentItem(2);
        // The one-time tab must show the same ID the logic holds.
        await(() -> aliceId.equals(aliceScreen.get().onetimeFragment.oneTimeIdText.getText().toString()));
        // Each account's screen is destroyed before the next login.
        aliceScreen.pause().stop().destroy();

        login(bob);
        ActivityController<AddFriendActivity> bobScreen = open();
        myOneTimeId(bobScreen.get());
        // Bob searches in lower case and must still find Alice.
        searchOneTimeId(bobScreen.get(), aliceId.toLowerCase());
        await(() -> userDialog() != null);
        assertEquals("Alice", text(userDialog(), R.id.friendName));
        userDialog().findViewById(R.id.requestButton).performClick();
        // Bob's request must appear in Alice's requestsFrom on the server.
        await(() -> server().data.users.get(alice).requestsFrom.contains(bob));

        // Picks an ID that differs from Alice's: QQQQ, or ZZZZ if Alice happened to get QQQQ.
        searchOneTimeId(bobScreen.get(), aliceId.equals("QQQQ") ? "ZZZZ" : "QQQQ");
        // An unknown ID brings the invalid one-time dialog instead of a user dialog.
        await(() -> bobScreen.get().dialog6 != null);
        assertEquals(bobScreen.get().getString(R.string.add_friend_invalid_onetime_title), title(bobScreen.get().dialog6));
        bobScreen.pause().stop().destroy();
    }

    @Test
    public void theOwnOneTimeIdCountsDownAndIsRenewedWhenItExpires() throws Exception {
        long ivy = register("ivy29", "Ivy");
        login(ivy);
        // Shortens the one-time ID's lifetime on the server to 2 seconds, so the renewal happens
        // well within await's limit.
        server().data.config.put("one_time_id_seconds", 2);
        try {
            ActivityController<AddFriendActivity> screen = open();
            String first = myOneTimeId(screen.get());
            screen.get().viewPager.setCurrentItem(2);
            // The limit text expected when formatted with 0 and 1, which the 2-second countdown
            // must pass through.
            String oneSecondLeft = screen.get().getString(R.string.onetime_fragment_onetime_limit_time, 0L, 1L);
            await(() -> oneSecondLeft.equals(screen.get().onetimeFragment.limitTimeText.getText().toString()));
            // Renewal is seen when the logic holds a new ID and the tab shows that same new ID.
            await(() -> !first.equals(screen.get().logic.oneTimeId)
                    && screen.get().logic.oneTimeId.equals(screen.get().onetimeFragment.oneTimeIdText.getText().toString()));
            screen.pause().stop().destroy();
        } finally {
            // The lifetime override is removed even if the test fails, so later tests get the
            // default.
            server().data.config.remove("one_time_id_seconds");
        }
    }

    @Test
    public void keywordFindsTheUserWhoAskedAndAddingAcceptsTheRequest() throws Exception {
        long carol = register("carol28", "Carol");
        long dave = register("dave28", "Dave");
        login(dave);
        ActivityController<AddFriendActivity> daveScreen = open();
        myOneTimeId(daveScreen.get());
        daveScreen.get().viewPager.setCurrentItem(1);
        // idle builds the search tab's view before its SearchView is looked up; submitting carol28
        // must yield Carol as the only result.
        idle();
        ((SearchView) daveScreen.get().searchResultFragment.getView().findViewById(R.id.keywordSearch)).setQuery("carol28", true);
        ListView list = daveScreen.get().searchResultFragment.listView;
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Tapping the single result opens Carol's user dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await(() -> userDialog() != null);
        userDialog().findViewById(R.id.requestButton).performClick();
        // Dave's request must appear in Carol's requestsFrom.
        await(() -> server().data.users.get(carol).requestsFrom.contains(dave));
        daveScreen.pause().stop().destroy();

        login(carol);
        ActivityController<AddFriendActivity> carolScreen = open();
        myOneTimeId(carolScreen.get());
        carolScreen.get().viewPager.setCurrentItem(1);
        idle();
        ((SearchView) carolScreen.get().searchResultFragment.getView().findViewById(R.id.keywordSearch)).setQuery("Dav", true);
        ListView carolList = carolScreen.get().searchResultFragment.listView;
        await(() -> carolList.getAdapter() != null && carolList.getAdapter().getCount() == 1);
        carolList.performItemClick(carolList.getAdapter().getView(0, null, carolList), 0, 0);
        await(() -> userDialog() != null);
        // Pressing request on a user who has already asked makes both friends, checked below from
        // each side.
        userDialog().findViewById(R.id.requestButton).performClick();
        await(() -> server().data.users.get(carol).friends.contains(dave));
        assertTrue(server().data.users.get(dave).friends.contains(carol));
        carolScreen.pause().stop().destroy();
    }

    @Test
    public void aReadQrCodeShowsItsOwner() throws Exception {
        long erin = register("erin27", "Erin");
        long frank = register("frank27", "Frank");
        login(erin);
        ActivityController<AddFriendActivity> erinScreen = open();
        String erinId = myOneTimeId(erinScreen.get());
        // Decodes the QR image until it holds Erin's ID, so the bitmap taken next is her code and
        // not an earlier image.
        await(() -> erinId.equals(read(erinScreen.get().keywordFragment.qrImage)));
        Bitmap qr = ((BitmapDrawable) erinScreen.get().keywordFragment.qrImage.getDrawable()).getBitmap();
        erinScreen.pause().stop().destroy();

        login(frank);
        // Camera permission is granted before the screen opens, so the reader can use the camera
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<AddFriendActivity> frankScreen = open();
        myOneTimeId(frankScreen.get());
        frankScreen.get().keywordFragment.getView().findViewById(R.id.qrReadButton).performClick();
        idle();
        // The QR button starts the reader for a result; that intent is reused to build the reader.
        ShadowActivity.IntentForResult started = shadowOf(frankScreen.get()).getNextStartedActivityForResult();
        ActivityController<QRReadActivity> readerScreen = Robolectric.buildActivity(QRReadActivity.class, started.intent).setup();
        QRReadActivity reader = readerScreen.get();
        SurfaceView preview = reader.findViewById(R.id.qrPreview);
        // Robolectric creates no real surface, so each registered callback is told the surface
        // exists and the reader goes on as if its preview were ready.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // a code that is no one-time ID: the invalid dialog, which leaving the app for a moment closes
        film(reader, new QrReadLoader.QrCodeTask(reader, "0000").loadInBackground());
        // The frame holds a QR code of 0000, built with the app's own QrCodeTask, which the reader
        // must reject with the invalid dialog.
        await(() -> reader.dialog7 != null);
        assertEquals(reader.getString(R.string.add_friend_invalid_onetime_title), title(reader.dialog7));
        readerScreen.pause().resume();
        // Erin's own QR bitmap is filmed; a valid ID makes the reader finish.
        film(reader, qr);
        await(reader::isFinishing);

        // The add-friend screen receives RESULT_OK with no data intent for the request it started,
        // and must then show Erin's dialog.
        shadowOf(frankScreen.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        await(() -> userDialog() != null);
        assertEquals("Erin", text(userDialog(), R.id.friendName));
        frankScreen.pause().stop().destroy();
    }

    @Test
    public void rejectingAFoundUserBlocksThem() throws Exception {
        long gina = register("gina33", "Gina");
        long hank = register("hank33", "Hank");
        login(gina);
        ActivityController<AddFriendActivity> ginaScreen = open();
        String ginaId = myOneTimeId(ginaScreen.get());
        ginaScreen.pause().stop().destroy();

        login(hank);
        ActivityController<AddFriendActivity> hankScreen = open();
        myOneTimeId(hankScreen.get());
        searchOneTimeId(hankScreen.get(), ginaId);
        await(() -> userDialog() != null);
        // Reject first asks for confirmation; idle lets that confirmation appear in the user
        // dialog before its positive button is pressed.
        userDialog().findViewById(R.id.rejectButton).performClick();
        idle();
        userDialog().findViewById(R.id.positiveButton).performClick();
        await(() -> server().data.users.get(hank).blocks.contains(gina));
        // The block is also written to the local SQLite store, checked here with the screen as
        // context.
        await(() -> SqliteWrapper.getInstance().isFriendBlocked(hankScreen.get(), gina));
        // Blocking must not make the two friends.
        assertFalse(server().data.users.get(hank).friends.contains(gina));
        hankScreen.pause().stop().destroy();
    }

    /** The reader's camera sees the picture. */
    private static void film(QRReadActivity reader, Bitmap picture) {
        // The preview size is set to the picture's size, so the reader reads the frame with the
        // picture's width and height.
        Camera.Parameters parameters = reader.camera.getParameters();
        parameters.setPreviewSize(picture.getWidth(), picture.getHeight());
        reader.camera.setParameters(parameters);
        // The frame goes straight to the preview callback the reader registered on the shadow
        // camera.
        shadowOf(reader.camera).invokePreviewCallback(nv21(picture));
    }

    /** The text of the QR code an image view shows (null when none). */
    private static String read(ImageView view) throws Exception {
        // Without a bitmap, for instance before the code is drawn, the result is null, which never
        // equals the awaited ID.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return null;
        byte[] frame = nv21(((BitmapDrawable) view.getDrawable()).getBitmap());
        // The bitmap is taken as square; its width is used for both sides of the luminance source.
        int side = ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
        // PlanarYUVLuminanceSource reads only the first side × side bytes, the luminance plane,
        // with the full frame as the crop and no mirroring.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(frame, side, side, 0, 0, side, side, false)))).getText();
    }

    /** A camera frame (NV21) of a picture: its luminance plane, then neutral colour. */
    private static byte[] nv21(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        // NV21 holds a full-size luminance plane followed by interleaved chroma at a quarter of
        // the pixel count: for 200 × 200 pixels that is 40000 + 20000 = 60000 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            // The lowest byte of each ARGB pixel, its blue channel, stands in for luminance; for a
            // black-and-white QR code it equals the grey level.
            frame[i] = (byte) (pixels[i] & 0xff);
        }
        for (int i = pixels.length; i < frame.length; i++) {
            // 128 is zero chroma in YUV, so the frame carries no colour.
            frame[i] = (byte) 128;
        }
        return frame;
    }
}
