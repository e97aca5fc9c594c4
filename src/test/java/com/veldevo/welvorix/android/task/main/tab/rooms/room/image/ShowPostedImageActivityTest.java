package com.veldevo.welvorix.android.task.main.tab.rooms.room.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J65: a posted image is shown full screen and saved to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ShowPostedImageActivityTest {

    @Test
    public void showsThePostedImageAndSavesItToTheGallery() throws Exception {
        RoomTestSupport.login("image65");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        // as a tapped image row hands it to the room screen, which starts this one
        RoomLogic logic = new RoomLogic(false);
        logic.postedImageData = jpeg.toByteArray();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPostedImageActivity.class)
                .putExtra("room_logic", LogicManager.instance.registerLogic(logic));
        ShowPostedImageActivity screen = Robolectric.buildActivity(ShowPostedImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) screen.findViewById(R.id.postedImageView)).getDrawable());

        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), gallery);
        screen.findViewById(R.id.decisionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RoomTestSupport.confirm(screen.dialog25);

        assertEquals(screen.getString(R.string.show_posted_image_check_save_completed_title),
                ((TextView) screen.dialog25.findViewById(R.id.title)).getText().toString());
        assertArrayEquals(jpeg.toByteArray(), gallery.toByteArray());
    }
}
