/*
 * Lets the user crop an image passed in by URI and returns the result either as a bitmap or as a
 * PNG file. onCreate resolves the URI to a file path, decodes the image downscaled to the screen
 * and rotated upright, and reads the crop options from the intent extras. The first
 * onWindowFocusChanged, once the layout has a size, builds the overlay view, shows the image
 * scaled to fit and wires both buttons. The overlay's faith value holds the mode shared by the
 * buttons and the back key: 0 while the area is being chosen, 1 once a cropped preview is shown
 * and waiting to be confirmed.
 */
package com.veldevo.welvorix.android.task.main.trim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AppUtils;

import app.trim.dialogs.TrimCropView;
import app.trim.dialogs.TrimFinishDialogTask;
import app.trim.dialogs.TrimProgressDialogTask;
import app.ui.common.ShapeMaskRenderer;
import app.storage.Log;

import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * {@link Activity} that can display a {@link TrimCropView}
 */
public class TrimActivity extends AllBaseActivity {

    /**
     * Overlay that draws the crop frame; null until the first window focus, so
     * onWindowFocusChanged uses it to run setup only once.
     */
    public TrimCropView trimView;
    /**
     * Ratio from source-bitmap pixels to on-screen pixels; the crop rectangle read from trimView
     * is divided by it to get source coordinates. Static, so it is shared by every instance of
     * this activity.
     */
    public static float scaleFactor;

    /**
     * sourceBitmap is the decoded, rotated image, croppedBitmap the crop scaled to the output
     * size, and displayBitmap whatever imageView1 is currently showing.
     */
    public Bitmap croppedBitmap,sourceBitmap,displayBitmap;
    public DisplayMetrics displayMetrics;
    public Bitmap croppedCopy;
    public Context activityContext;
    public AlertDialog alertDialog;

    /**
     * Requested result size in pixels, from the outputX/outputY extras; 0 when an extra is absent.
     */
    public int outputWidth,outputHeight;

    /**
     * Defaults to 1:1 when the extras omit them; passed to the overlay to constrain the frame.
     */
    public int aspectX, aspectY; // Aspect ratio
    /**
     * When true, the overlay is told to draw an oval and the preview is masked to a circle.
     */
    public boolean drawOval;
    public boolean returnData; // true: hand the cropped bitmap over through BaseApplication instead of saving it
    /**
     * Target file for the PNG when returnData is false.
     */
    public String savePath;
    private static final String tag = "TrimmingActivity";
    /**
     * Compared against HONEYCOMB for button colouring and against GINGERBREAD_MR1 for the stepped
     * downscale.
     */
    public int sdkVersion;



    /**
     * Must run after layout, since it reads the size of fl1, which is zero before the first layout
     * pass. Adds the overlay to imgcontainer and fills imageView1 with the source scaled to fit.
     */
    public void initTrimView(){
        trimView = new TrimCropView(getApplicationContext());

        ((RelativeLayout)findViewById(R.id.imgcontainer)).addView(trimView );

        // Area available for the image; the fit scale is the smaller of the width and height
        // ratios so the whole image stays visible.
        int dwTmp = findViewById(R.id.fl1).getWidth();
        int dhTmp = findViewById(R.id.fl1).getHeight();
        // exp(log(r)) gives back r up to float rounding, so each value is the plain ratio of
        // available size to bitmap size.
        float fScaleW = (float)Math.exp(Math.log((float)dwTmp / (float)sourceBitmap.getWidth()));
        float fScaleH = (float)Math.exp(Math.log((float)dhTmp / (float)sourceBitmap.getHeight()));

        // Example: a 4000×3000 source in a 1080×1600 area gives ratios 0.27 and 0.533, so
        // scaleFactor is 0.27 and the image shows at 1080×810.
        scaleFactor = Math.min(fScaleW, fScaleH);

        float _fMaxScaleW = fScaleW/(float)aspectX;
        float _fMaxScaleH = fScaleH/(float)aspectY;

        float _fMaxScale = Math.min(_fMaxScaleW, _fMaxScaleH);

        Matrix m = new Matrix();
        m.postScale(scaleFactor, scaleFactor);
        // displayBitmap is a new scaled bitmap built from sourceBitmap and is the one placed in
        // the view.
        displayBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
        ((ImageView)findViewById(R.id.imageView1)).setImageBitmap( displayBitmap);
    }



    /**
     * Returns the integer decode divisor that brings the larger side of the image near its target.
     * It is 1 when both sides already fit.
     */
    public final int computeSampleSize(BitmapFactory.Options options, int inTargetWidth, int inTargetHeight){
        //-------------------------------------------
        // 要求されたサイズから縮小率を計算する
        //-------------------------------------------
        int sampleSize = 1;
        // Example: a 4000×3000 image against a 1080×1920 target exceeds the height limit; width is
        // the larger side, so the result is round(4000/1080) = round(3.70) = 4.
        if(options.outHeight > inTargetHeight || options.outWidth > inTargetWidth){
            // Only the longer side decides the divisor, so the shorter side may still exceed its
            // own target after sampling.
            if(options.outWidth > options.outHeight){
                sampleSize = Math.round((float)options.outWidth / (float)inTargetWidth);
            }else{
                sampleSize = Math.round((float)options.outHeight / (float)inTargetHeight);
            }
        }
        // Log output appears only when the app's log switch is on.
        if ( Log.isEnabled())
            Log.warn( tag, "inSampleSize = " + sampleSize );
        return sampleSize;
    }

    /**
     * Walks a view tree depth-first and drops its drawables and listeners, so that released
     * bitmaps are no longer referenced by the views.
     */
    public final void cleanupView(View view) {

        // Removes the drawable's callback reference to the view before the background is cleared.
        if ( view.getBackground() != null)
            view.getBackground().setCallback(null);
        view.setBackgroundDrawable(null);

        // ImageButton is tested before ImageView because it is a subclass; the reverse order would
        // never reach the ImageButton branch.
        if (view instanceof ImageButton) {
            ImageButton button = (ImageButton) view;
            button.setOnClickListener(null);
            button.setImageDrawable(null);
        } else if ( view instanceof ImageView ) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof TextView) {
            TextView button = (TextView) view;
            button.setBackgroundDrawable(null);
        }
        // Recurses into every child; leaf views skip this step.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0, size = viewGroup.getChildCount(); i < size; i++) {
                cleanupView(viewGroup.getChildAt( i));
            }
        }
    }

    /**
     * Back key mirrors button2: it cancels in selection mode or returns from the preview to
     * selection mode. It consumes the key either way.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of the back press is handled; the key-up half falls through to
        // the default handling.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                // Mode 0 means no crop has been previewed yet, so back ends the activity with
                // RESULT_CANCELED.
                if ( trimView.getFaith() == 0){
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
                else{
                    // Rebuilds the fit-to-view image from sourceBitmap so the user can choose
                    // again. Errors here are logged and swallowed.
                    try {
                        int dwTmp = findViewById(R.id.fl1).getWidth();
                        int dhTmp = findViewById(R.id.fl1).getHeight();
                        float fScaleW = (float)Math.exp(Math.log((float)dwTmp / (float)sourceBitmap.getWidth()));
                        float fScaleH = (float)Math.exp(Math.log((float)dhTmp / (float)sourceBitmap.getHeight()));

                        float _fMaxScale = Math.min(fScaleW, fScaleH);

                        Matrix m = new Matrix();
                        m.postScale(_fMaxScale, _fMaxScale);
                        ((ImageView) findViewById(R.id.imageView1)).setImageBitmap(null);
                        displayBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
                        ((ImageView) findViewById(R.id.imageView1)).setImageBitmap(displayBitmap);
                        // Resetting the mode and redrawing brings the overlay frame back over the
                        // full image.
                        trimView.faith = 0;
                        trimView.invalidate();
                        ((Button)findViewById(R.id.button1)).setText( getResources().getString( R.string.trimselect ) );
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        if ( Log.isEnabled())
                            Log.warn( tag, "トリミング終了前にて必要なし." );
                    }
                }
                // Returning true stops the default back handling from also finishing the activity.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads everything from the intent before setContentView. The view setup that needs measured
     * sizes waits for the first window focus.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if ( Log.isEnabled())
             Log.warn( tag, "onCreate" );


        // Title removal must be requested before setContentView below, or the window feature call
        // fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Cached once and used later to choose button styling and the resize strategy.
        sdkVersion = android.os.Build.VERSION.SDK_INT;

        System.gc();

        croppedBitmap = null; displayMetrics = null; displayBitmap = null;
        trimView = null; croppedCopy = null; activityContext = this;
        alertDialog = null;

        new Handler();

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics );

        // Without extras, no image is decoded and sourceBitmap stays unset. The setup in
        // onWindowFocusChanged then fails and shows TrimFinishDialogTask.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Any failure while resolving or decoding is only printed; the option extras below are
        // read regardless.
        if (extras != null) {
            try {
                sourceBitmap = null;

                // The image is named by the intent's data URI; the extras carry only options.
                Uri uri = intent.getData();
                String filePath=null;

                if ( filePath == null){

                    // Path resolution tries up to four ways in order, and each later one runs only
                    // if filePath is still null. First: query the DATA column on the URI itself
                    // and read column 0.
                    Cursor cursor = null;
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        cursor = getContentResolver().query(uri, proj, null, null, null);

                        // A null cursor or an empty result throws here, which the catch turns into
                        // filePath = null.
                        cursor.moveToFirst();
                        filePath = cursor.getString(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        filePath = null;
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // Second: the same query, but the column index is looked up by name.
                if (filePath == null) {
                    Cursor cursor = null;
                    try  {
                        final String[] projection = { MediaStore.Images.Media.DATA };
                        cursor = getContentResolver().query(uri, projection, null, null, null);
                        final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        filePath = cursor.getString(column_index);
                    }
                    catch( Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // Third: treat the URI as a document URI, take the numeric id after the colon and
                // look it up in the external images table.
                if (filePath == null) {
                    Cursor cursor = null;
                    try  {
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // Non-document URIs throw here and fall through to the last way.
                        String wholeID = DocumentsContract.getDocumentId(uri);
                        // Example: a document id of "image:42" splits into "image" and "42", and
                        // "42" is matched against _ID.
                        String id = wholeID.split(":")[1];
                        String sel = MediaStore.Images.Media._ID + "=?";
                        cursor = activityContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, sel, new String[]{id}, null);

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                        if (cursor.moveToFirst()) {

                            filePath = cursor.getString(columnIndex);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    } finally {
                        if ( cursor != null)
                            cursor.close();
                    }
                }

                // Last: for URIs whose text contains "file:", the path is taken straight from the
                // string.
                if ( filePath == null){
                    if ( uri.toString().contains("file:") ){
                        String url =  uri.toString();

                        // Keeps everything after "file:" and URL-decodes it, so "%20" becomes a
                        // space.
                        filePath = Uri.decode( url.substring( url.indexOf("file:") + "file:".length() ,  url.length() ) );

                    }
                }

                //ついでに回転も取得
                int rotateAngle = 0;

                // Angle read for the image file; the branches below distinguish 90 and 270 degrees
                // from all other values.
                rotateAngle = AppUtils.getImageRotation(filePath);

                BitmapFactory.Options options;
                options = new BitmapFactory.Options();
                // The first decode only fills outWidth/outHeight, so the divisor can be chosen
                // without loading pixels.
                options.inJustDecodeBounds = true;	//画像ロードせずにファイル情報のみ取得.

                BitmapFactory.decodeFile( filePath, options);	//options情報読み取り.

                // For a quarter-turn the stored width becomes the displayed height, so the screen
                // width and height targets are swapped before computing the divisor.
                if ( (rotateAngle == 90) || (rotateAngle == 270)) {
                    options.inSampleSize = computeSampleSize(options, displayMetrics.heightPixels, displayMetrics.widthPixels);//画像縮小倍率計算
                }else {
                    options.inSampleSize = computeSampleSize(options, displayMetrics.widthPixels, displayMetrics.heightPixels);//画像縮小倍率計算
                }

                // Must be reset, or the second decode would again return only bounds and no
                // bitmap.
                options.inJustDecodeBounds = false;	//読み込みフラグ戻し.

                // Decodes at the chosen divisor, for example a 4000×3000 file at 4 gives about
                // 1000×750.
                sourceBitmap = BitmapFactory.decodeFile( filePath, options);

                //Bitmapを回転する.

                Matrix m = new Matrix();
                // Rotation by the read angle makes the bitmap upright; with angle 0 the matrix is
                // identity and only a copy is made.
                m.postRotate(rotateAngle);
                // sourceBitmap is replaced by the rotated bitmap, and every later size and crop
                // calculation works on this one.
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // getInt returns 0 for a missing key, which leaves the output size at 0.
            outputWidth = extras.getInt("outputX");
            outputHeight = extras.getInt("outputY");


            int deviceWidth = displayMetrics.widthPixels;	//デバイス解像度.
            int deviceHeight = displayMetrics.heightPixels;

            // Default 1:1 frame when no ratio is supplied.
            aspectX = extras.getInt("aspectX", 1);
            aspectY = extras.getInt("aspectY", 1);
            drawOval = extras.getBoolean("drawOval",false);

            // Chooses between handing the bitmap to BaseApplication and writing it to savePath.
            returnData = extras.getBoolean("return-data", false);

            // May be null; it is only used when returnData is false.
            savePath = extras.getString("savepath");
        }

        // Content is set even when decoding failed, so the layout still appears and the focus
        // handler can report the error.
        setContentView(R.layout.trim_main);	//R.layout.trim_mainにトリム処理レイアウトを読み込んでいる
    }

    /**
     * Frees the views and bitmaps held by this activity.
     */
    @Override
    public void onDestroy() {
        if (Log.isEnabled())
            Log.warn(tag, "onDestroy");
        super.onDestroy();

        // fl1 is hidden before its contents are released.
        findViewById(R.id.fl1).setVisibility(View.INVISIBLE);

        // Clears the overlay's drawables and drops its paints, canvas and mask so they can be
        // collected.
        if (trimView != null) {
            trimView.setVisibility(View.INVISIBLE);
            cleanupView(trimView);
            trimView.maskBitmap = null;
            trimView.dimPaint = null;
            trimView.borderPaint = null;
            trimView.handlePaint = null;
            trimView.drawingCanvas = null;
            trimView = null;
        }

        // croppedBitmap is already null if it was handed to BaseApplication, so that bitmap is not
        // recycled here.
        if (croppedBitmap != null) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }

        if (displayBitmap != null) {
            displayBitmap.recycle();
            displayBitmap = null;
        }

        // sourceBitmap and croppedCopy may already be recycled and nulled by the confirm path
        // before finish.
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }

        // Only the preview copy of the crop is released here.
        if (croppedCopy != null) {
            croppedCopy.recycle();
            croppedCopy = null;
        }

        displayMetrics = null;
        activityContext = null;
        alertDialog = null;

        if (Log.isEnabled())
            Log.warn(tag, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Log.isEnabled())
            Log.warn( tag, "onPause" );
    }
    @Override
    public void onStop() {
        super.onStop();
        if (Log.isEnabled())
            Log.warn( tag, "onStop" );
    }
    /**
     * Builds the whole crop UI on the first focus, when the layout has been measured. Every later
     * call only forwards to super.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (Log.isEnabled())
            Log.warn( tag, "onWindowFocusChanged " + hasFocus );

        // A non-null trimView means setup has already happened.
        if ( trimView != null){
            super.onWindowFocusChanged(hasFocus);
            return;
        }

        try{

            // The caution text is hidden once the image is ready to show.
            findViewById(R.id.trimcautions).setVisibility(View.INVISIBLE);

            initTrimView();

            // Reads the theme's primary and tab-indicator colours as a two-element array, in that
            // order: index 0 is the idle colour and index 1 the pressed colour.
            int [] themeColors = AppUtils.resolveThemeColors(
                    getTheme(),
                    new int[]{R.attr.colorPrimary,R.attr.tabIndicatorColor});
            final int primaryColor = themeColors[0];
            final int accentColor = themeColors[1];

            // Pressed-state colouring is set up only on HONEYCOMB or later.
            if ( sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB ){
                findViewById(R.id.button1).setBackgroundColor( primaryColor );
                // Shows the accent colour while pressed and the primary colour on release or
                // cancel.
                findViewById(R.id.button1).setOnTouchListener( new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        Button btn = (Button) v;
                        if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                            btn.setBackgroundColor( primaryColor );
                        }else if(e.getAction() == MotionEvent.ACTION_UP){
                            btn.setBackgroundColor( primaryColor );
                        } else if (e.getAction() == MotionEvent.ACTION_DOWN ){
                            btn.setBackgroundColor( accentColor  );
                        }else if ( e.getAction() == MotionEvent.ACTION_CANCEL) {
                            btn.setBackgroundColor( primaryColor);
                        }
                        // Returning false leaves the touch unconsumed, so the click listener still
                        // fires.
                        return false;
                    }
                });
            }

            ((Button)findViewById(R.id.button1)).setText( getString( R.string.trim_clk_select_label ));
            // Two-stage action: in mode 0 it crops and shows a preview, and in mode 1 it delivers
            // the result and finishes.
            findViewById(R.id.button1).setOnClickListener( new View.OnClickListener(){
                public void onClick(View v){	//トリミング画面選択用
                    try{

                        // The overlay rectangle is read as four values: x, y, width and height in
                        // displayed pixels.
                        if ( trimView.getFaith() == 0){
                            ArrayList<Integer> rect = trimView.getTrimData();

                            //元サイズでの座標を取得.
                            int _ixP = (int)((float)rect.get(0) / scaleFactor);
                            // Each value is divided by scaleFactor to map it back to source
                            // pixels. Example: at 0.27, a displayed x of 100 becomes (int)(370.4)
                            // = 370.
                            int _iyP = (int)((float)rect.get(1) / scaleFactor);
                            int _iwidthP = (int)((float)rect.get(2) / scaleFactor);
                            int _iheightP = (int)((float)rect.get(3) / scaleFactor);

                            if ( Log.isEnabled()) {
                                Log.warn(tag, "_ixP = " + _ixP);
                                Log.warn(tag, "_iyP = " + _iyP);
                                Log.warn(tag, "_iwidthP = " + _iwidthP);
                                Log.warn(tag, "_iheightP = " + _iheightP);
                            }

                            // Negative origins are pinned to the image edge.
                            if ( _ixP <= 0){
                                _ixP = 0;
                            }
                            if ( _iyP <= 0){
                                _iyP = 0;
                            }


                            // Width and height are shortened so the rectangle ends at the bitmap
                            // edge. Example: x = 3900 and width 200 on a 4000-wide source gives
                            // width 100.
                            if (_ixP + _iwidthP >= sourceBitmap.getWidth() ){
                                _iwidthP = sourceBitmap.getWidth() - _ixP;
                            }
                            if (_iyP + _iheightP >= sourceBitmap.getHeight() ){
                                _iheightP = sourceBitmap.getHeight() - _iyP;
                            }
                            // Two crops are made from the same rectangle: croppedBitmap is resized
                            // to the output size, and croppedCopy is scaled for the preview.
                            try{
                                croppedBitmap = Bitmap.createBitmap(sourceBitmap,  _ixP, _iyP, _iwidthP, _iheightP, null, true);
                                croppedCopy = Bitmap.createBitmap(sourceBitmap,  _ixP, _iyP, _iwidthP, _iheightP, null, true);
                            }catch ( IllegalArgumentException e1){
                                // A rectangle that createBitmap rejects, such as one of zero
                                // width, shows TrimProgressDialogTask and leaves the mode
                                // unchanged.
                                e1.printStackTrace();

                                runOnUiThread(new TrimProgressDialogTask(TrimActivity.this) );

                                return;
                            }

                            // Target size comes from the outputX/outputY extras.
                            int dwTmp = outputWidth;
                            int dhTmp = outputHeight;

                            // Downscale in up to four steps when the crop is at least as wide as the output.
                            int _iResizeStep = 1;
                            if ( (croppedBitmap.getWidth() >= outputWidth ) &&(sdkVersion > Build.VERSION_CODES.GINGERBREAD_MR1))
                                _iResizeStep = 4;

                            // exp(log(r)/n) is the n-th root of r, the per-step factor. Example: a
                            // 2000-wide crop to a 500 output gives r = 0.25 and step 4, so each
                            // step scales by about 0.707.
                            float fScaleW = (float)Math.exp(Math.log((float)dwTmp / (float)croppedBitmap.getWidth()) / (float)_iResizeStep );
                            float fScaleH = (float)Math.exp(Math.log((float)dhTmp / (float)croppedBitmap.getHeight()) / (float)_iResizeStep );
                            float _fMaxScale = Math.min(fScaleW, fScaleH);
                            Matrix _m = new Matrix();
                            _m.postScale(_fMaxScale, _fMaxScale);
                            // Runs step−1 times, so with the example above the crop goes from 2000
                            // to about 707 pixels wide before the final scale.
                            for ( int i = 0 ; i < _iResizeStep - 1 ; i++){
                                croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), _m, true);
                            }
                            // The final scale sets exactly outputWidth×outputHeight, so the result
                            // always has the requested size whatever the crop ratio.
                            croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, dwTmp, dhTmp, true);

                            // Scale the cropped copy to fit the preview area.
                            dwTmp = findViewById(R.id.fl1).getWidth() ;
                            // The preview is fitted to fl1 the same way the source is in
                            // initTrimView, using the smaller ratio.
                            dhTmp = findViewById(R.id.fl1).getHeight();

                            // As in initTrimView, exp(log(r)) equals the plain ratio r.
                            fScaleW = (float)Math.exp(Math.log((float)dwTmp / (float)croppedCopy.getWidth()));
                            fScaleH = (float)Math.exp(Math.log((float)dhTmp / (float)croppedCopy.getHeight()));

                            _fMaxScale = Math.min(fScaleW, fScaleH);

                            _m = new Matrix();
                            _m.postScale(_fMaxScale, _fMaxScale);
                            ((ImageView) findViewById(R.id.imageView1)).setImageBitmap(null);
                            // displayBitmap now holds the preview; the bitmap it previously held
                            // is no longer shown.
                            displayBitmap = Bitmap.createBitmap(croppedCopy, 0, 0, croppedCopy.getWidth(), croppedCopy.getHeight(), _m, true);

                            // Mask the preview with a circle when drawOval is set.
                            if (drawOval){
                                // The circle is centred in the preview, with a radius of half its
                                // width. Example: a 600×600 preview gives centre (300,300) and
                                // radius 300.
                                int _wh = displayBitmap.getWidth();
                                int _hh = displayBitmap.getHeight();
                                ShapeMaskRenderer renderer = new ShapeMaskRenderer(_wh, _hh);
                                renderer.paint.setAntiAlias(true);
                                // Only the preview is masked; croppedBitmap, which is returned or
                                // saved, keeps its rectangular pixels.
                                renderer.setCircle(_wh / 2, _hh / 2, _wh / 2);
                                renderer.drawBitmapAt(displayBitmap, 0, 0);
                                displayBitmap = renderer.createMaskedBitmap();
                            }
                            ((ImageView) findViewById(R.id.imageView1)).setImageBitmap( displayBitmap);
                            ((Button) findViewById(R.id.button1)).setText(getString(R.string.trim_clk_done_label));
                            // Mode 1 makes the next button1 press deliver the result, and makes
                            // back or button2 return to selection.
                            trimView.faith = 1;
                            trimView.invalidate();
                        }


                        else{
                            // Both buttons are hidden so they cannot be pressed again while the
                            // activity finishes.
                            findViewById(R.id.button1).setVisibility(View.INVISIBLE);
                            findViewById(R.id.button2).setVisibility(View.INVISIBLE);

                            Intent intent = new Intent();

                            // With return-data the bitmap is passed through the application
                            // object, and the result intent carries no data.
                            if ( returnData ){
                                ((BaseApplication) getApplication()).pendingBitmap = croppedBitmap;
                                // Nulling the field keeps onDestroy from recycling the bitmap that
                                // now belongs to the application.
                                croppedBitmap = null;
                            } else {
                                try{
                                    // Encodes croppedBitmap as PNG in memory, then writes it to
                                    // savePath. Write errors are only printed, and RESULT_OK is
                                    // still sent.
                                    File f = new File( savePath );
                                    OutputStream fo = new FileOutputStream(f);
                                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                                    croppedBitmap.compress( Bitmap.CompressFormat.PNG, 100, bao );
                                    fo.write( bao.toByteArray() );
                                    fo.close();
                                    bao.close();
                                }catch ( Exception e){
                                    e.printStackTrace();
                                }
                            }

                            // The result intent is empty; the caller reads the image from
                            // pendingBitmap or from savePath.
                            setResult(RESULT_OK, intent);	//OKで呼び出し元へデータを渡して終了.

                            // Frees the large source and preview bitmaps before finishing.
                            if ( sourceBitmap != null){
                                sourceBitmap.recycle();
                                sourceBitmap = null;
                            }
                            if ( croppedCopy != null){
                                croppedCopy.recycle();
                                croppedCopy = null;
                            }


                            // finish() does not return at once, so the log line below still runs.
                            finish();
                            if ( Log.isEnabled()){
                                Log.warn( tag, "finish:"+((Activity)activityContext).isFinishing() );
                            }
                        }
                    }catch ( Exception e){
                        e.printStackTrace();
                    }
                }
            });

            if ( sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB ){
                findViewById(R.id.button2).setBackgroundColor( primaryColor);
                findViewById(R.id.button2).setOnTouchListener( new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        Button btn = (Button)v;
                        if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                            btn.setBackgroundColor( primaryColor);
                        }else if(e.getAction() == MotionEvent.ACTION_UP){
                            btn.setBackgroundColor( primaryColor );
                        } else if (e.getAction() == MotionEvent.ACTION_DOWN ){
                            btn.setBackgroundColor( accentColor );
                        }else if ( e.getAction() == MotionEvent.ACTION_CANCEL) {
                            btn.setBackgroundColor( primaryColor );
                        }
                        return false;

                    }
                });
            }

            // button2 does the same as the back key: it cancels in mode 0, and in mode 1 it
            // discards the preview and restores the full image.
            findViewById(R.id.button2).setOnClickListener( new View.OnClickListener(){

                         @Override
                         public void onClick(View v) {
                             // Mode 0 means there is nothing to undo, so the activity ends as
                             // cancelled.
                             if (trimView.getFaith() == 0) {
                                 setResult(RESULT_CANCELED, new Intent());
                                 finish();
                             } else {
                                 // The fit scale is computed again from fl1 and sourceBitmap,
                                 // giving the same scale as initTrimView.
                                 try {
                                     int dwTmp = findViewById(R.id.fl1).getWidth();
                                     int dhTmp = findViewById(R.id.fl1).getHeight();
                                     float fScaleW = (float) Math.exp(Math.log((float) dwTmp / (float) sourceBitmap.getWidth()));
                                     float fScaleH = (float) Math.exp(Math.log((float) dhTmp / (float) sourceBitmap.getHeight()));
                                     float _fMaxScale = Math.min(fScaleW, fScaleH);

                                     Matrix m = new Matrix();
                                     m.postScale(_fMaxScale, _fMaxScale);
                                     ((ImageView) findViewById(R.id.imageView1)).setImageBitmap(null);
                                     displayBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
                                     ((ImageView) findViewById(R.id.imageView1)).setImageBitmap(displayBitmap);
                                     trimView.faith = 0;
                                     trimView.invalidate();
                                     ((Button) findViewById(R.id.button1)).setText(getResources().getString(R.string.trimselect));
                                 } catch (Exception e) {
                                     e.printStackTrace();
                                 }
                             }
                         }
                     }
            );

            // On the setup path, super is called only after both buttons are wired.
            super.onWindowFocusChanged(hasFocus);

            // The oval flag must be set before initTrimArea lays out the frame.
            trimView.setDrawOvalFlag( drawOval );
            // Gives the overlay the displayed image size, for example 4000×3000 at 0.27 becomes
            // 1080×810, along with the screen size and aspect ratio.
            trimView.initTrimArea( (int)(sourceBitmap.getWidth()*scaleFactor), (int)(sourceBitmap.getHeight()*scaleFactor), displayMetrics.widthPixels, displayMetrics.heightPixels, aspectX, aspectY);

        }catch(Exception e){
            // Any setup failure, including a missing or undecodable image, ends in
            // TrimFinishDialogTask on the UI thread.
            e.printStackTrace();
            runOnUiThread(new TrimFinishDialogTask(TrimActivity.this) );
        }

    }
}
