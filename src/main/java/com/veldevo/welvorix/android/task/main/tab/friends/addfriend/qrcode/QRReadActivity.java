/*
 * Scans camera preview frames for a QR code and sends its text to the server as a one-time ID
 * lookup. The surface callbacks and onResume/onPause open and release the camera, while
 * onPreviewFrame decodes each frame until one yields text; the searching flag then stops decoding
 * until the lookup ends. The AddFriendLogic taken from LogicManager in onCreate has this activity
 * as its pending listener, so the lookup's outcome arrives through the PagedListener methods,
 * which either finish the screen or show a single close dialog. Back and home go through
 * logic.cancelRequest rather than finishing directly.
 */
package com.veldevo.welvorix.android.task.main.tab.friends.addfriend.qrcode;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.base.AppBaseActivity;
import app.callback.PagedListener;
import app.friends.qrread.QRReadCloseListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;
import app.welvorix.callback.AddFriendDetailHandler;
import app.welvorix.callback.LogicManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.AddFriendLogic;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

/**
 * Reads a friend's QR code with the camera and looks up the one-time ID it holds. The result goes
 * back through the AddFriendLogic that AddFriendActivity handed over: a new user ends the screen
 * (AddFriendActivity then shows the user), an existing friend or an invalid code shows a dialog.
 */
public class QRReadActivity extends AppBaseActivity implements PagedListener, SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Taken out of LogicManager in onCreate; when it stays null there, the application is reset
     * and nothing else is set up.
     */
    public AddFriendLogic logic = null;
    /**
     * At most one dialog at a time: showCloseDialog does nothing while this is set, and onPause
     * dismisses it and clears searching so scanning starts again.
     */
    public AlertDialog dialog7 = null;

    /**
     * Non-null only between a successful startCamera and stopCamera; startCamera returns early
     * while it is set, so calls from both surfaceCreated and onResume never open it twice.
     */
    public Camera camera = null;
    /**
     * Set by the surface callbacks and cleared in surfaceDestroyed; onResume uses it to tell
     * whether the surface already exists.
     */
    public SurfaceHolder surfaceHolder = null;
    /**
     * Reused for every frame and reset after each decode attempt.
     */
    public final QRCodeReader reader = new QRCodeReader();
    /** Set while a read code is being looked up, so later frames are not decoded. */
    public boolean searching = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_read);

        // -1 marks a missing extra.
        int logicId = getIntent().getIntExtra("add_friend_logic", -1);
        if (logicId != -1) {
            logic = (AddFriendLogic) LogicManager.instance.getLogic(logicId);
            // The logic is removed from the manager right after it is fetched.
            LogicManager.instance.unregisterLogic(logicId);
        }
        // Here the extra was missing or the id gave no logic; returning before the preview
        // callback is added means no camera is opened.
        if (logic == null) {
            resetApplication();
            return;
        }

        setupToolbarWithNavigation(getString(R.string.qr_read_title));
        // Cleared again in onDestroy.
        logic.setPendingListener(this);

        SurfaceView preview = findViewById(R.id.qrPreview);
        // The camera is started only once the surface exists, in surfaceCreated.
        preview.getHolder().addCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause; searching is cleared only when a dialog was open,
        // so a lookup still running keeps frames ignored.
        stopCamera();
        if (dialog7 != null) {
            dialog7.dismiss();
            dialog7 = null;
            searching = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause the surface is still there, so the camera is started again here.
        if (surfaceHolder != null) {
            startCamera();
        }
    }

    @Override
    public void onDestroy() {
        if (logic != null) {
            logic.setPendingListener(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back goes through the logic like on the add-friend screen; it ends up in onPageRefresh.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            logic.cancelRequest();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            logic.cancelRequest();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the holder is kept; the preview is not restarted for the new size.
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopped before the holder is dropped, since the preview is drawn on this surface.
        stopCamera();
        surfaceHolder = null;
    }

    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open returns null on a device with no back-facing camera; the next call then
            // throws a NullPointerException, which the catch below handles like any other failure.
            camera = Camera.open();
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // No camera, or it is in use by another app: the screen stays without a preview.
            if (Log.isEnabled()) Log.warn("QRReadActivity", "camera: " + e.getMessage());
            // Releases a half-opened camera and sets the field back to null, so a later
            // startCamera can try again.
            stopCamera();
        }
    }

    public void stopCamera() {
        if (camera != null) {
            // The callback is removed before the preview stops, so no frame is delivered during
            // teardown.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // While a lookup runs, frames are dropped without decoding.
        if (searching || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview comes as NV21: its first width x height bytes are the luminance the reader needs.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Once this runs, searching is true and every later frame returns early.
            searchOneTimeId(result.getText());
        } catch (ReaderException e) {
            // No readable code in this frame; the next frame is tried.
        } finally {
            // Runs after both a hit and a miss, so no state from one frame carries into the next.
            reader.reset();
        }
    }

    /**
     * Looks up the user of a read one-time ID, as the one-time ID page does with a typed one.
     */
    public void searchOneTimeId(String oneTimeId) {
        // Set before the request so frames arriving during the lookup are skipped; onPageLoadEnd
        // or a dismissed dialog in onPause clears it.
        searching = true;
        PostRequest request = RequestFactory.createPostRequest(new AddFriendDetailHandler(logic));
        JSONObject data = new JSONObject();
        try {
            // The code text is upper-cased, e.g. "ab12cd" is sent as "AB12CD".
            data.put("onetime_id", oneTimeId.toUpperCase());
            data.put("type", 0);
            data.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(data);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.ONETIME_ID_SEARCH, data.toString());
    }

    /** The code belongs to a friend already. */
    @Override
    public void onPageLoadStart() {
        // searching is left true, so scanning stays stopped while the dialog is up.
        showCloseDialog(R.string.add_friend_already_friend_error_title, R.string.add_friend_already_friend_error_message);
    }

    /** The lookup is over without a dialog: frames are read again. */
    @Override
    public void onPageLoadEnd() {
        searching = false;
    }

    /** Back or home: the reader is left without a result. */
    @Override
    public void onPageRefresh() {
        finish();
    }

    /** The code is not a valid one-time ID, or the lookup failed. */
    @Override
    public void onPageNext() {
        showCloseDialog(R.string.add_friend_invalid_onetime_title, R.string.add_friend_invalid_onetime_message);
    }

    /** A new user was found and is the logic's targetUser: AddFriendActivity shows the user. */
    @Override
    public void onPageEmpty() {
        // setResult and finish are posted to the UI thread, as the dialog code below does.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // RESULT_OK only on this path; back and home finish without setting a result.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    public void showCloseDialog(final int titleId, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Repeated callbacks while a dialog is showing, or once the screen is finishing,
                // show nothing.
                if (isFinishing() || dialog7 != null) {
                    return;
                }
                dialog7 = CommonVariable.getInstance().showConfirmDialog(QRReadActivity.this, titleId, messageId, new QRReadCloseListener(QRReadActivity.this));
                dialog7.show();
            }
        });
    }
}
