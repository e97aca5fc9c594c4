/*
 * LoaderManager callbacks that turn a text into a QR code bitmap. onCreateLoader builds a
 * QrCodeTask from the "contents" argument, the task encodes it on a background thread, and
 * onLoadFinished puts the bitmap into the fragment's qrImage. A missing or empty text, an encoding
 * failure or a fragment without its view leaves the image unchanged.
 */
package app.common.client.android.ui.main.tab.friends.addfriend.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.storage.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.veldevo.welvorix.android.task.main.tab.friends.addfriend.AddFriendActivity;

/**
 * Draws the QR code of the text in the loader's "contents" argument (my one-time ID) off the main
 * thread and puts it on the QR page.
 */
public class QrReadLoader implements LoaderManager.LoaderCallbacks<Bitmap> {
    /** Side of the drawn code in pixels. */
    public static final int SIZE = 400;

    public final QrReadFragment fragment;
    public final AddFriendActivity activity;

    public QrReadLoader(QrReadFragment fragment, AddFriendActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // args must be present, since its "contents" string is read without a check.
        return new QrCodeTask(activity, args.getString("contents"));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        ImageView image = fragment.qrImage;
        // qrImage is null once the fragment's view is destroyed, and a null bitmap means encoding
        // produced nothing; either way the old image stays.
        if (image != null && bitmap != null) {
            image.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
        // The delivered code stays on screen until the next one replaces it.
    }

    /**
     * Encodes one text as a black-on-white QR code.
     */
    public static class QrCodeTask extends AsyncTaskLoader<Bitmap> {
        public final String contents;

        public QrCodeTask(Context context, String contents) {
            super(context);
            this.contents = contents;
        }

        @Override
        public void onStartLoading() {
            // forceLoad is called on every start, so each start encodes the text again; no earlier
            // result is kept by the task.
            forceLoad();
        }

        @Override
        public Bitmap loadInBackground() {
            if (contents == null || contents.isEmpty()) {
                return null;
            }
            try {
                // The matrix size is read back from the result rather than taken from SIZE, and
                // the pixel array is sized from it.
                BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, SIZE, SIZE);
                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Row-major layout: module (x, y) goes to index y * width + x; for
                        // example, with width 400, (3, 2) lands at 803.
                        pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            } catch (WriterException e) {
                if (Log.isEnabled()) Log.warn("QrReadLoader", "encode failed: " + e.getMessage());
                return null;
            }
        }
    }
}
